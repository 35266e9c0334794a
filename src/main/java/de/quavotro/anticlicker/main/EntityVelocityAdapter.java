/*
 * Sets the cancelled flag of each outgoing packet of its registered types from a single static
 * constant evaluated at class load. The choice to block or pass these packets is therefore the
 * same for every packet and every player.
 */
package de.quavotro.anticlicker.main;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

import org.bukkit.plugin.Plugin;

class EntityVelocityAdapter extends PacketAdapter
{
    final PacketCore core;
    private static int[] intConstants;

    static {
        intCore();
    }

    EntityVelocityAdapter(final PacketCore core, final Plugin plugin, final PacketType... types) {
        super(plugin, types);
        this.core = core;
    }
    
    public void onPacketSending(final PacketEvent packetEvent) {
        packetEvent.setCancelled(intConstants[0] != 0);
    }
    
    private static void intCore() {
        intConstants = new int[1];
        intConstants[0] = ((19 + 25 - -63 + 128 ^ 51 + 163 - 179 + 131) & (172 + 61 - 123 + 143 ^ 117 + 121 - 173 + 111 ^ -" ".length()));
    }
}
