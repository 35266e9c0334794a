/*
 * Registers seven ProtocolLib packet listeners on construction, each given this object and the
 * plugin: two for packets the client sends (entity use and block digging) and five for packets the
 * server sends (entity status, velocity, effect, the entity packet and metadata). Creating one
 * instance starts packet handling, and each further instance adds another full set of listeners.
 */
package de.quavotro.anticlicker.main;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;

public class PacketCore
{
    /**
     * Filled once at class load; index 0 holds 1.
     */
    private static int[] intConstants;

    static {
        intCore();
    }
    
    /**
     * Set before any listener is registered, so it is already assigned when the adapters receive
     * this object.
     */
    public Main plugin;
    
    private static void intCore() {
        PacketCore.intConstants = new int[2];
        PacketCore.intConstants[0] = " ".length();
        PacketCore.intConstants[1] = ((0x47 ^ 0x2C ^ (0x5 ^ 0x31)) & (0xF9 ^ 0x9B ^ (0x6A ^ 0x57) ^ -" ".length()));
    }
    
    public PacketCore(final Main plugin) {
        this.plugin = plugin;
        // Each adapter is handed the single packet type it listens for.
        ProtocolLibrary.getProtocolManager().addPacketListener(new UseEntityAdapter(this, plugin, new PacketType[] { PacketType.Play.Client.USE_ENTITY }));
        ProtocolLibrary.getProtocolManager().addPacketListener(new BlockDigAdapter(this, plugin, new PacketType[] { PacketType.Play.Client.BLOCK_DIG }));
        ProtocolLibrary.getProtocolManager().addPacketListener(new EntityStatusAdapter(this, plugin, new PacketType[] { PacketType.Play.Server.ENTITY_STATUS }));
        ProtocolLibrary.getProtocolManager().addPacketListener(new EntityVelocityAdapter(this, plugin, new PacketType[] { PacketType.Play.Server.ENTITY_VELOCITY }));
        ProtocolLibrary.getProtocolManager().addPacketListener(new EntityEffectAdapter(this, plugin, new PacketType[] { PacketType.Play.Server.ENTITY_EFFECT }));
        ProtocolLibrary.getProtocolManager().addPacketListener(new EntityAdapter(this, plugin, new PacketType[] { PacketType.Play.Server.ENTITY }));
        ProtocolLibrary.getProtocolManager().addPacketListener(new EntityMetadataAdapter(this, plugin, new PacketType[] { PacketType.Play.Server.ENTITY_METADATA }));
    }
}
