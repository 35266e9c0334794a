/*
 * Bukkit event carrying one entity-use action: the acting player, the entity acted on and the
 * action type. One static HandlerList is returned by both the instance getHandlers and the static
 * getHandlerList, as Bukkit's event system requires.
 */
package de.quavotro.anticlicker.main;

import com.comphenix.protocol.wrappers.EnumWrappers;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PacketUseEntityEvent extends Event
{
    /**
     * Shared by every instance, so listeners registered once receive all events of this type.
     */
    private static final HandlerList handlers;
    private Player attacker;
    private Entity attacked;
    private EnumWrappers.EntityUseAction action;
    
    static {
        handlers = new HandlerList();
    }
    
    public HandlerList getHandlers() {
        return PacketUseEntityEvent.handlers;
    }
    
    public static HandlerList getHandlerList() {
        return PacketUseEntityEvent.handlers;
    }
    
    public Player getAttacker() {
        return this.attacker;
    }
    
    public Entity getAttacked() {
        return this.attacked;
    }
    
    public EnumWrappers.EntityUseAction getAction() {
        return this.action;
    }
    
    /**
     * The fields have no setters, so the values stay fixed after construction.
     */
    public PacketUseEntityEvent(final EnumWrappers.EntityUseAction action, final Player attacker, final Entity attacked) {
        this.action = action;
        this.attacker = attacker;
        this.attacked = attacked;
    }
}
