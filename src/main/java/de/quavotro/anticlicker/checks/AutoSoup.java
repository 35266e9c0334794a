/*
 * Flags players whose soup eating follows a quick back-and-forth hotbar switch. onSwitch keeps a
 * per-player history of the last four held slots and when the last switch happened. onEat records
 * when a player below 20 health right-clicks air with mushroom soup, then calls compare, which
 * checks the history and timing. All maps are static and keyed by Player, so every instance shares
 * them.
 */
package de.quavotro.anticlicker.checks;

import de.quavotro.anticlicker.main.ClickerCommand;
import de.quavotro.anticlicker.main.Main;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.ItemStack;

public class AutoSoup implements Listener {

	Main plugin;

	/**
	 * Time of each player's most recent slot switch, in milliseconds; compare also resets it.
	 */
	public static HashMap<Player, Long> switchTime = new HashMap<>();
	public static HashMap<Player, Long> consumeTime = new HashMap<>();
	/**
	 * The current slot and the three before it are held in slot, oldslot, oldoldslot and
	 * oldoldoldslot.
	 */
	public static HashMap<Player, Integer> slot = new HashMap<>();
	public static HashMap<Player, Integer> oldslot = new HashMap<>();
	public static HashMap<Player, Integer> oldoldslot = new HashMap<>();
	public static HashMap<Player, Integer> oldoldoldslot = new HashMap<>();
	long minSwitchTime = 10;

	public AutoSoup(Main pl) {
		plugin = pl;
	}

	@EventHandler
	public void onEat(PlayerInteractEvent e) {
		Player p = e.getPlayer();

		ItemStack i = e.getItem();

		if (i == null) {
			return;
		}

		boolean soup = i.getType().equals(Material.MUSHROOM_SOUP);
		boolean right = e.getAction().equals(Action.RIGHT_CLICK_AIR);

		if (soup & right & p.getHealth() < 20) {
			consumeTime.put(p, System.currentTimeMillis());
			compare(p);
		}
	}

	@EventHandler
	public void onSwitch(PlayerItemHeldEvent e) {
		// The history fills one step per switch until all four entries exist; after that each
		// switch shifts every entry back by one.
		if (!oldslot.containsKey(e.getPlayer()) || !oldoldslot.containsKey(e.getPlayer())) {
			if (!oldslot.containsKey(e.getPlayer())) {
				slot.put(e.getPlayer(), e.getNewSlot());
				oldslot.put(e.getPlayer(), e.getPreviousSlot());
			} else {
				oldoldslot.put(e.getPlayer(), oldslot.get(e.getPlayer()));
				oldslot.put(e.getPlayer(), slot.get(e.getPlayer()));
				slot.put(e.getPlayer(), e.getNewSlot());
			}
		} else {
			oldoldoldslot.put(e.getPlayer(), oldoldslot.get(e.getPlayer()));
			oldoldslot.put(e.getPlayer(), oldslot.get(e.getPlayer()));
			oldslot.put(e.getPlayer(), slot.get(e.getPlayer()));
			slot.put(e.getPlayer(), e.getNewSlot());
		}
		switchTime.put(e.getPlayer(), System.currentTimeMillis());
	}

	public void compare(Player p) {
		// Missing entries default to a switch one second ago and slot 0, so a player with no
		// switch history is never flagged.
		switchTime.putIfAbsent(p, System.currentTimeMillis() - 1000);
		slot.putIfAbsent(p, 0);
		oldslot.putIfAbsent(p, 0);
		oldoldslot.putIfAbsent(p, 0);
		oldoldoldslot.putIfAbsent(p, 0);
		// A move to the same or a neighbouring slot never counts.
		if (Math.abs(slot.get(p) - oldslot.get(p)) <= 1) {
			return;
		}
		// Example: switches 2→5, 5→2, 2→6 leave oldoldold=2, oldold=5, old=2, slot=6; the gap is
		// 4, 2 equals 2 and 6≥5, so a soup within 10 ms of the last switch is flagged.
		if ((consumeTime.get(p) - switchTime.get(p) < minSwitchTime) && (oldoldoldslot.get(p) == oldslot.get(p))
				&& slot.get(p) >= oldoldslot.get(p)) {
			// Moving the switch time one second back keeps later soups from matching the same
			// switch.
			switchTime.put(p, System.currentTimeMillis() - 1000);
			checkFailed(p);
		}
	}

	public void checkFailed(Player p) {
		ClickerCommand.failedAutoSoup.put(p, ClickerCommand.failedAutoSoup.get(p) + 1);
	}

}
