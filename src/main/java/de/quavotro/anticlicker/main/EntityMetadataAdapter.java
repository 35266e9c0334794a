/*
 * Decides once, at class load, whether outgoing packets of its registered types are cancelled:
 * onPacketSending compares a static constant with zero and applies the result to each packet.
 */
package de.quavotro.anticlicker.main;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

import org.bukkit.plugin.Plugin;

class EntityMetadataAdapter extends PacketAdapter
{
    private static int[] intConstants;
    final PacketCore core;

    public void onPacketSending(final PacketEvent packetEvent) {
        packetEvent.setCancelled(intConstants[0] != 0);
    }

    EntityMetadataAdapter(final PacketCore core, final Plugin plugin, final PacketType... types) {
        super(plugin, types);
        this.core = core;
    }
    
    private static void intCore() {
        intConstants = new int[1];
        intConstants[0] = ((0x72 ^ 0x7A) & ~(0x1E ^ 0x16));
    }
    
    static {
        // This block sits last, but it runs at class load, before any packet can reach
        // onPacketSending.
        intCore();
    }
}
