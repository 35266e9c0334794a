/*
 * Flags eating or drinking that finishes too soon after it began. onInteract stores when a player
 * holding food or a potion interacts. onEat measures the time since then and fails the check if it
 * is under 1280 ms. Creative and spectator players are skipped in both handlers.
 */
package de.quavotro.anticlicker.checks;

import de.quavotro.anticlicker.main.ClickerCommand;
import de.quavotro.anticlicker.main.Main;

import java.util.HashMap;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.ItemStack;

public class FastEat implements Listener {

	Main plugin;

	public static HashMap<Player, Long> interactTime = new HashMap<>();

	public FastEat(Main pl) {
		plugin = pl;
	}

	@EventHandler
	public void onInteract(PlayerInteractEvent e) {
		Player p = e.getPlayer();

		ItemStack i = e.getItem();

		if (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) {
			return;
		}

		if (i == null) {
			return;
		}

		if (i.getType().isEdible() || i.getType().equals(Material.POTION)) {
			interactTime.put(p, System.currentTimeMillis());
		}
	}

	@EventHandler
	public void onEat(PlayerItemConsumeEvent e) {
		Player p = e.getPlayer();

		if (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) {
			return;
		}

		// With no interaction stored the time defaults to 0, so the elapsed time is huge and the
		// check passes.
		interactTime.putIfAbsent(p, 0L);

		if (System.currentTimeMillis() - interactTime.get(p) < 1280) {
			checkFailed(p);
		}

	}

	public void checkFailed(Player p) {
		ClickerCommand.fasteatCheckFinished.put(p, true);
	}

}
