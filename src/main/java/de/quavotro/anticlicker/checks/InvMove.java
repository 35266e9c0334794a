/*
 * Flags inventory clicks made while the player is still walking. onMove stores the last time a
 * player standing in an air block moved more than 0.01 blocks horizontally. onInvClick fails the
 * check if that was under 30 ms ago. The two handlers share only the lastMove map.
 */
package de.quavotro.anticlicker.checks;

import de.quavotro.anticlicker.main.ClickerCommand;
import de.quavotro.anticlicker.main.Main;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerMoveEvent;

public class InvMove implements Listener {

	Main plugin;

	private HashMap<Player, Long> lastMove = new HashMap<>();

	public InvMove(Main pl) {
		plugin = pl;
	}

	@EventHandler
	public void onMove(PlayerMoveEvent e) {
		Player p = e.getPlayer();

		// Moves made while the player's block is anything but air are ignored and do not update
		// lastMove.
		if(!p.getLocation().getBlock().getType().equals(Material.AIR)){
			return;
		}
		
		double x1 = e.getFrom().getX();
		double z1 = e.getFrom().getZ();
		double x2 = e.getTo().getX();
		double z2 = e.getTo().getZ();
		// The square root of a square gives the absolute difference on each axis, so distance is
		// the horizontal distance between the two points.
		double dz = Math.sqrt(Math.pow(z1 - z2, 2));
		double dx = Math.sqrt(Math.pow(x2 - x1, 2));
		double distance = Math.sqrt(Math.pow(dz, 2) + Math.pow(dx, 2));
		if(distance > 0.01)
		lastMove.put(p, System.currentTimeMillis());
	}

	@EventHandler
	public void onInvClick(InventoryClickEvent e) {
		if (!(e.getWhoClicked() instanceof Player)) {
			return;
		}
		Player p = (Player) e.getWhoClicked();
		// A player who has never moved gets time 0, so their clicks are never flagged.
		lastMove.putIfAbsent(p, 0L);
		if (System.currentTimeMillis() - lastMove.get(p) < 30) {
			checkFailed(p);
		}
	}
	
	public void checkFailed(Player p){
		ClickerCommand.invmoveCheckFinished.put(p, true);
	}

}
