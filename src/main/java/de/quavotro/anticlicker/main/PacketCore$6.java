package de.quavotro.anticlicker.main;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

import org.bukkit.plugin.Plugin;

class PacketCore$6 extends PacketAdapter
{
    private static int[] intConstants;
    final PacketCore core;

    static {
        intCore();
    }

    PacketCore$6(final PacketCore core, final Plugin plugin, final PacketType... types) {
        super(plugin, types);
        this.core = core;
    }
    
    public void onPacketSending(final PacketEvent packetEvent) {
        packetEvent.setCancelled(PacketCore$6.intConstants[0] != 0);
    }
    
    private static void intCore() {
        PacketCore$6.intConstants = new int[1];
        PacketCore$6.intConstants[0] = ((0xD3 ^ 0x99 ^ (0xD3 ^ 0xC5)) & (0xD1 ^ 0xA7 ^ (0x8C ^ 0xA6) ^ -" ".length()));
    }
}
