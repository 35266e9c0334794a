/*
 * Sets the cancelled flag of each outgoing packet of its registered types from a static constant
 * fixed at class load. Every such packet gets the same outcome, whatever packet or player it
 * concerns.
 */
package de.quavotro.anticlicker.main;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

import org.bukkit.plugin.Plugin;

class EntityEffectAdapter extends PacketAdapter
{
    final PacketCore core;
    private static int[] intConstants;

    static {
        intCore();
    }

    EntityEffectAdapter(final PacketCore core, final Plugin plugin, final PacketType... types) {
        super(plugin, types);
        this.core = core;
    }
    
    public void onPacketSending(final PacketEvent packetEvent) {
        packetEvent.setCancelled(intConstants[0] != 0);
    }
    
    private static void intCore() {
        intConstants = new int[1];
        intConstants[0] = ((0x40 ^ 0x42 ^ (0x87 ^ 0xC1)) & (0xF ^ 0xF7 ^ (0x61 ^ 0x74) ^ -" ".length()));
    }
}
