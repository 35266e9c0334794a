/*
 * Catches criticals whose fall distances repeat too regularly. Each hit by a falling player stores
 * the fall distance in that player's 20-entry buffer. When the buffer fills, analyze counts how
 * often each value occurs and marks the player as failed.
 */
package de.quavotro.anticlicker.checks;

import de.quavotro.anticlicker.main.ClickerCommand;
import de.quavotro.anticlicker.main.Main;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.potion.PotionEffectType;

public class Criticals implements Listener {

	public HashMap<Player, double[]> redirect = new HashMap<>();
	public HashMap<Player, Integer> counter = new HashMap<>();
	Main plugin;

	public Criticals(Main pl) {
		plugin = pl;
	}

	@EventHandler
	public void onHit(EntityDamageByEntityEvent e) {
		if (!(e.getDamager() instanceof Player)) {
			return;
		}
		Player p = (Player) e.getDamager();
		double fall = p.getFallDistance();
		if (!isCriticalHit(p)) {
			return;
		}
		counter.putIfAbsent(p, 0);
		// The shared falls field is pointed at this player's array before it is written.
		redirect.putIfAbsent(p, new double[falls.length]);
		falls = redirect.get(p);
		// Rounding to two decimals lets close heights match, e.g. 0.4567 becomes 45.67, then 46,
		// then 0.46.
		fall = Math.round(fall * 100);
		fall = fall / 100;
		if (fall > 1)
			fall = 1;
		falls[counter.get(p)] = fall;

		// The last index is reached on the twentieth hit, which triggers the analysis.
		if (counter.get(p) >= falls.length - 1) {
			analyze(p);
			counter.put(p, 0);
		}
		counter.put(p, counter.get(p) + 1);
		redirect.put(p, falls);
	}

	public double[] falls = new double[20];
	public HashMap<Double, Integer> pattern = new HashMap<>();

	public void analyze(Player p) {
		falls = redirect.get(p);
		pattern.clear();
		for (int i = 0; i < falls.length; i++) {
			pattern.putIfAbsent(falls[i], 0);
			pattern.put(falls[i], pattern.get(falls[i]) + 1);
		}
		int evil = 0;
		for (int i = 0; i < falls.length; i++) {
			// falls.length / 2 is 10, so an entry counts when its value fills at least half the
			// buffer.
			if (pattern.get(falls[i]) >= falls.length / 2) {
				evil += 1;
			}
		}
		if (evil >= 10) {
			checkFailed(p);
		}
	}

	public void checkFailed(Player p) {
		ClickerCommand.criticalsCheckFinished.put(p, true);
	}

	public boolean isCriticalHit(Player p) {
		boolean b = false;
		if (p.getFallDistance() > 0 && !p.isOnGround() && !p.isInsideVehicle()
				&& !p.hasPotionEffect(PotionEffectType.BLINDNESS) && p.getLocation().getBlock().getType() != Material.LADDER
				&& p.getLocation().getBlock().getType() != Material.VINE) {
			b = true;
		}
		return b;
	}

}
