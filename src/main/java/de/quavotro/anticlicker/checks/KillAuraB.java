/*
 * Keeps static per-player tallies of hits and attacks and judges their ratio once enough attacks
 * exist.
 */
package de.quavotro.anticlicker.checks;

import de.quavotro.anticlicker.main.Main;

import java.util.HashMap;

import org.bukkit.entity.Player;

public class KillAuraB {
	
	Main plugin;
	
	public static HashMap<Player, Double> hits = new HashMap<>();
	public static HashMap<Player, Double> attacks = new HashMap<>();
	
	// numeric constants used by the checks below
	private static int[] constants;static{initConstants();                                          
	}private static void initConstants(){constants=new int[2]
	;constants[0] = " ".length();constants[(2 - 1)] = 0;}
	
	public KillAuraB (Main plugin) {
		this.plugin=plugin;
	}
	
	
	public static void addHit(Player player) {
		// Needs an existing entry from resetStats, since unboxing a missing value fails.
		hits.put(player,hits.get(player)+1);
	}
	public static void addAttack(Player player) {
		attacks.put(player,attacks.get(player)+1);
	}
	
	public static boolean checkFailed(Player player) {
		double ratio=hits.get(player)/attacks.get(player);
		// Example: 30 attacks with 30 hits gives ratio 1.0 and returns true; 29 attacks return
		// false whatever the ratio. Both outcomes reset the tallies.
		if(attacks.get(player)>=30.0&&ratio>=1.000) {
			resetStats(player);
			return constants[0]!=0;
		}else{
			resetStats(player);
			return constants[(1)]!=0;
		}
	}
	
	public static void resetStats(Player player) {
		hits.put(player,0.0d);
		attacks.put(player,0.0d);
	}
	
}
