/*
 * Watches inventory clicks per player, timing the gap between successive shift-clicks and between
 * plain left-clicks, and flags a player when one gap is too short or when gaps pile up in one
 * timing bucket. onInventoryClick writes each gap into a per-player 20-slot array kept in
 * redirect, at the index held in counter. After the fifteenth recorded gap of a round,
 * checkPattern buckets that array. checkFailed marks the player in
 * ClickerCommand.itemswitchCheckFinished.
 */
package de.quavotro.anticlicker.checks;

import de.quavotro.anticlicker.main.ClickerCommand;
import de.quavotro.anticlicker.main.Main;

import java.util.HashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;

public class ItemSwitch implements Listener {
	
	Main plugin;
	
	public HashMap<Player, Long> lastDoubleClick = new HashMap<Player, Long>();
	public HashMap<Player, Long> lastLeftClick = new HashMap<Player, Long>();
	public HashMap<Player, Long> lastShiftClick = new HashMap<Player, Long>();

	/**
	 * Per-player delay arrays; the shared delay field only points at one player's array while an
	 * event or pattern check runs.
	 */
	public HashMap<Player, long[]> redirect = new HashMap<Player, long[]>();
	
	/**
	 * Number of gaps recorded this round, which is also the next write index into the delay array.
	 */
	public HashMap<Player, Integer> counter = new HashMap<Player, Integer>();
	
	
	/**
	 * Scratch reference that is reassigned on every event before it is written.
	 */
	public long[] delay = new long[constants[0]];
	
	
	/**
	 * Bucket value to gap count, built and cleared within each checkPattern call.
	 */
	public HashMap<Integer, Integer> pattern = new HashMap<Integer, Integer>();
	
	
	// numeric constants used by the checks below
	private static int[] constants;                                         
	static{initConstants();
	}	private static void initConstants(){constants=new int[8]
	;constants[0] = 20;constants[1] = 0;constants[2] = " " .length()
	;constants[3] = 15;constants[4] = 100;constants[5] = 10;constants[6] = 13;constants[7] = 50;}
	
	public ItemSwitch (Main plugin) {
		this.plugin=plugin;
	}
	
	@EventHandler
	public void onInventoryClick(InventoryClickEvent event) {
		if(!(event.getWhoClicked() instanceof Player)) return;
		Player player=(Player) event.getWhoClicked();

		// A default of 0 lets the first left-click pass the 100 ms double-click guard, since now
		// minus 0 is far above it.
		lastDoubleClick.putIfAbsent(player, (long) constants[(1)]);
		counter.putIfAbsent(player, (int) constants[(1)]);

		
		
		if(redirect.containsKey(player))
			{delay=redirect.get(player
		   );}
		else
			{delay=new long[constants[0]];}
		// Creative-mode clicks are excluded from both branches.
		if(event.isShiftClick()&&!event.getClick().equals(ClickType.CREATIVE)) {
			{lastShiftClick.putIfAbsent(player, (long) constants[(1)]);}
			counter.put(player, counter.get(player) + constants[(2)]);
			// The first shift-click measures from 0, so its gap equals the current epoch time;
			// checkPattern skips it because it exceeds 10000 ms.
			delay[counter.get(player)]=System.currentTimeMillis()-lastShiftClick.get(player);
			// Gaps of 3 to 49 ms fail; gaps under 3 ms do not.
			if(System.currentTimeMillis() - lastShiftClick.get(player) < 50L && System.currentTimeMillis() - lastShiftClick.get(player) >= 3L)
				checkFailed(player);
			{lastShiftClick.put(player, System.currentTimeMillis());}
		}else if(event.isLeftClick()&&!event.getClick().equals(ClickType.DOUBLE_CLICK)&&!event.getClick().equals(ClickType.CREATIVE)&&System.currentTimeMillis() - lastDoubleClick.get(player) > 100L) {
			{lastLeftClick.putIfAbsent(player, (long) constants[(1)]);}
			// Reached only for left-clicks that are not double clicks and come more than 100 ms
			// after the player's last double click.
			counter.put(player, counter.get(player) + constants[(2)]);
			delay[counter.get(player)]=System.currentTimeMillis()-lastLeftClick.get(player);
			// No lower bound here: any left-click gap under 50 ms fails.
			if(System.currentTimeMillis() - lastLeftClick.get(player) < 50L)
				checkFailed(player);
			{lastLeftClick.put(player, System.currentTimeMillis());}
		}
		{redirect.put(player, delay);}
		// Set after the branches, so left-clicks within the next 100 ms are not timed.
		if(event.getClick().equals(ClickType.DOUBLE_CLICK))
			{lastDoubleClick.put(player, System.currentTimeMillis());}
		// Counter runs 1, 2, ... 15, so slots 1 to 15 are written each round; at 15 it returns to
		// 0 and the pattern check runs.
		if(counter.get(player)>=constants[3]) {
			counter.put(player,constants[(1)]);
			checkPattern(player);
		}
	}
	
	/**
	 * Always stores true, because constants[2] is 1.
	 */
	public void checkFailed(Player player) {
		{ClickerCommand.itemswitchCheckFinished.put(player, constants[(2)]!=0);}
	}
	
	// counts the recorded delays in 100 ms buckets and fails the check when one bucket holds too many
	public void checkPattern(Player player) {
		delay=redirect.get(player);
		int pos = constants[(1)];
		while(pos<delay.length) {
			if(delay[pos]<=10000L) {
				// The cast applies to delay[pos] before dividing, so integer division floors to
				// whole hundreds: a 237 ms gap gives 237 / 100 * 10 = 20.
				int slot=(int) delay[pos] / constants[(4)] * constants[(5)];
				pattern.putIfAbsent(slot, constants[(1)]);
				pattern.put(slot, pattern.get(slot) + constants[(2)]);
			}
			pos++;
		}
		int pos2 = constants[(1)];
		// Only buckets 0 to 49, i.e. gaps under 500 ms, are examined; 13 or more gaps in one
		// bucket fails the player.
		while(pos2<constants[7]) {
			pattern.putIfAbsent(pos2, constants[(1)]);
			if(pattern.get(pos2)>=constants[6]) {
				checkFailed(player);
			}
			pos2++;
		}
		// Cleared so counts never carry over to another player or round.
		pattern.clear();
	}	
}
