/*
 * Bukkit event that hands a player and a block location to registered listeners; one static
 * handler list is shared by every instance and returned by both getHandlers and getHandlerList,
 * which Bukkit's event dispatch looks up.
 */
package de.quavotro.anticlicker.main;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PacketBlockDigEvent extends Event {
   private Player player;
   private static final HandlerList handlers = new HandlerList();
   private Location blockLocation;

   public HandlerList getHandlers() {
      return handlers;
   }

   public Location getBlockLocation() {
      return this.blockLocation;
   }

   public PacketBlockDigEvent(Player player, Location blockLocation) {
      this.player = player;
      this.blockLocation = blockLocation;
   }

   public static HandlerList getHandlerList() {
      return handlers;
   }

   public Player getPlayer() {
      return this.player;
   }
}
