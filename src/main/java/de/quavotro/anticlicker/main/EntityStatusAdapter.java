/*
 * Applies one cancellation decision to every outgoing packet of its registered types, taken from a
 * static constant computed when the class loads. A nonzero value cancels them all, and zero
 * cancels none.
 */
package de.quavotro.anticlicker.main;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

import org.bukkit.plugin.Plugin;

class EntityStatusAdapter extends PacketAdapter
{
    final PacketCore core;
    private static int[] intConstants;

    static {
        intCore();
    }

    EntityStatusAdapter(final PacketCore core, final Plugin plugin, final PacketType... types) {
        super(plugin, types);
        this.core = core;
    }
    
    private static void intCore() {
        intConstants = new int[1];
        intConstants[0] = ((0x73 ^ 0x6E) & ~(0xA1 ^ 0xBC) & ~((0x0 ^ 0x3B) & ~(0x73 ^ 0x48)));
    }
    
    public void onPacketSending(final PacketEvent packetEvent) {
        packetEvent.setCancelled(intConstants[0] != 0);
    }
}
