/* Stand-in for Bukkit's PlayerInteractEvent: a player's click with one hand, which a listener may cancel. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerInteractEvent extends Event {

    private final Player player;
    private final Action action;
    private final EquipmentSlot hand;
    private boolean cancelled;

    public PlayerInteractEvent(Player player, Action action, EquipmentSlot hand) {
        this.player = player;
        this.action = action;
        this.hand = hand;
    }

    public Player getPlayer() {
        return player;
    }

    public Action getAction() {
        return action;
    }

    public EquipmentSlot getHand() {
        return hand;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Only a flag here; Bukkit's setCancelled also denies use of the clicked block and item.
     */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
