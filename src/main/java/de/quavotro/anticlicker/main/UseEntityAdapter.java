/*
 * Turns each received use-entity packet into a PacketUseEntityEvent on the Bukkit plugin manager,
 * carrying the action, the sending player and the targeted entity. The target is found by scanning
 * every entity in every loaded world for the packet's entity id, and the sender takes its place
 * when nothing matches. Packets with no player attached are dropped before any field is read.
 */
package de.quavotro.anticlicker.main;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.EnumWrappers;

import java.util.Iterator;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

class UseEntityAdapter extends PacketAdapter
{
    final PacketCore core;
    private static int[] intConstants;

    UseEntityAdapter(final PacketCore core, final Plugin plugin, final PacketType... types) {
        super(plugin, types);
        this.core = core;
    }

    private static void intCore() {
        intConstants = new int[1];
        intConstants[0] = ((0x4F ^ 0x1 ^ (0xCF ^ 0xA6)) & (0x1A ^ 0x14 ^ (0x1B ^ 0x32) ^ -" ".length()));
    }
    
    static {
        intCore();
    }
    
    public void onPacketReceiving(final PacketEvent packetEvent) {
        final PacketContainer packet = packetEvent.getPacket();
        final Player player = packetEvent.getPlayer();
        if (player == null) {
            return;
        }
        final EnumWrappers.EntityUseAction entityUseAction = packet.getEntityUseActions().read(intConstants[0]);
        final int entityId = packet.getIntegers().read(intConstants[0]);
        Entity entity = null;
        final Iterator<World> iterator = Bukkit.getWorlds().iterator();
        while (iterator.hasNext()) {
            final Iterator<Entity> entityIterator = iterator.next().getEntities().iterator();
            // The scan does not stop at a match, so its cost grows with every loaded entity, and
            // when several entities match, the last one seen wins.
            while (entityIterator.hasNext()) {
                final Entity candidate = entityIterator.next();
                if (candidate.getEntityId() == entityId) {
                    entity = candidate;
                }
            }
        }
        // Falling back to the sender means the event never carries a null entity.
        if (entity == null) {
            entity = player;
        }
        Bukkit.getServer().getPluginManager().callEvent(new PacketUseEntityEvent(entityUseAction, player, entity));
    }
}
