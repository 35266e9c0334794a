/*
 * Samples qualifying melee attacks as pairs of the attacker's pitch and an adjusted horizontal
 * reach, then scores thirty of them at once. onHit filters the attack and computes the pair.
 * addData writes it into the player's array in redirect at the row given by counter. When counter
 * reaches thirty, checkData scores rows 0 to 29, may mark ClickerCommand.analysisCheckFinished,
 * and resets the counter.
 */
package de.quavotro.anticlicker.checks;

import com.comphenix.protocol.wrappers.EnumWrappers;

import de.quavotro.anticlicker.main.ClickerCommand;
import de.quavotro.anticlicker.main.Main;
import de.quavotro.anticlicker.main.PacketUseEntityEvent;

import java.util.HashMap;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class KillAuraA implements Listener {
	
	Main plugin;

	public HashMap<Player, Integer> counter = new HashMap<Player, Integer>();
	public HashMap<Player, double[][]> redirect = new HashMap<Player, double[][]>();
	
	private int samplesize = constants[0];
	/**
	 * Rows are samples (30 plus 10 spare); column 0 holds pitch, column 1 reach.
	 */
	private double[][] data = new double[samplesize+constants[(1)]][constants[2]]; //Pitch durch Reach
	
	// numeric constants used by the checks below
	private static int[] constants;
	static{initConstants();
	}
	
	@EventHandler
	public void onHit(PacketUseEntityEvent event) {
		Player player=event.getAttacker();
		Entity entity=event.getAttacked();
		// Square root of the attacker's speed plus the target's plain speed; sampling needs at
		// least 0.4 here and both entities on the ground.
		double speedDifference = Math.sqrt(player.getVelocity().length()) + entity.getVelocity().length();
		if(event.getAction()==EnumWrappers.EntityUseAction.ATTACK&&speedDifference>=0.4&&player.isOnGround()&&entity.isOnGround()){
			int pitch = (int) player.getLocation().getPitch();
			double x1 = player.getLocation().getX();
			double z1 = player.getLocation().getZ();
			double x2 = entity.getLocation().getX();
			double z2 = entity.getLocation().getZ();
			// The square root of a square is the absolute difference on that axis.
			double distanceZ = Math.sqrt(Math.pow((z1 - z2), 2));
			double distanceX = Math.sqrt(Math.pow((x2 - x1), 2));
			double reach = Math.sqrt(Math.pow(distanceZ, 2)+Math.pow(distanceX, 2));
			// Example: a distance of 3.0 while sprinting, with motion 0.5, gives 3.0 - 0.3 - 0.4 -
			// 0.8 = 1.5.
			reach-=0.300;
			if(event.getAttacker().isSprinting())
				reach-=0.400;
			double motion=event.getAttacker().getVelocity().length()+event.getAttacked().getVelocity().length();
			reach-=motion*1.600;
			// Rounds to one decimal, e.g. 1.46 becomes 1.5.
			reach=Math.round(reach*10)/10.0d;
			addData(player, pitch, reach);
		}
	}
	
	public void addData(Player player, double pitch, double reach) {
		// A player's first sample goes into row 0.
		counter.putIfAbsent(player, constants[(3)]);
		if(redirect.containsKey(player))
			data=redirect.get(player);
		else
			data=new double[samplesize+constants[(1)]][constants[2]];
		data[counter.get(player)][constants[3]]=pitch;
		data[counter.get(player)][constants[4]]=reach;
		redirect.put(player,data);
		counter.put(player, counter.get(player)+constants[4]);
		// Rows 0 to 29 are filled, so the thirtieth sample triggers the check.
		if(counter.get(player)>=samplesize) {
			checkData(player);
		}
	}
	
	public void checkData(Player player) {
		data=redirect.get(player);
		double accuracy=100;
		int pos = constants[(3)];
		while(pos<samplesize) {
			double pitch = data[pos][constants[3]];
			double reach = data[pos][constants[4]];
			// Factors stack per sample: pitch -5 with reach 1.0 satisfies both later rules, giving
			// 0.85 * 0.5.
			if(pitch<=20.0&&reach<=0.8&&pitch>=10.0)
				accuracy*=0.9;
			if(pitch<=10.0&&reach<=1.2)
				accuracy*=0.85;
			if(pitch<=-1.000)
				accuracy*=0.5;
			pos++;
		}
		// Four samples at 0.9 leave 65.61 and still mark the player; five leave 59.05 and do not.
		if(accuracy>=60.0) {
			ClickerCommand.analysisCheckFinished.put(player, constants[4]!=0);
		}
		resetData(player);
	}
	
	public void resetData(Player player) {
		// Rows are not cleared; the next round overwrites them from row 0.
		counter.put(player, constants[(3)]);
	}
	
	public KillAuraA (Main plugin) {
		this.plugin=plugin;
	}
	
	private static void initConstants(){constants=new int[5]
	;constants[0] = 30;constants[1] = 10;constants[2] = 2;constants[3] = 0;constants[4] = 1;}}
