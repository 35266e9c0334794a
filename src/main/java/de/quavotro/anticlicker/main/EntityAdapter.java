/*
 * Cancels or passes every outgoing packet of its registered types, all in the same way, according
 * to one static constant set when the class loads: a nonzero value cancels the packet, and zero
 * lets it through.
 */
package de.quavotro.anticlicker.main;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

import org.bukkit.plugin.Plugin;

class EntityAdapter extends PacketAdapter
{
    private static int[] intConstants;
    final PacketCore core;

    static {
        intCore();
    }

    EntityAdapter(final PacketCore core, final Plugin plugin, final PacketType... types) {
        super(plugin, types);
        this.core = core;
    }
    
    public void onPacketSending(final PacketEvent packetEvent) {
        packetEvent.setCancelled(intConstants[0] != 0);
    }
    
    private static void intCore() {
        intConstants = new int[1];
        intConstants[0] = ((0xD3 ^ 0x99 ^ (0xD3 ^ 0xC5)) & (0xD1 ^ 0xA7 ^ (0x8C ^ 0xA6) ^ -" ".length()));
    }
}
