package de.quavotro.anticlicker.checks;

import de.quavotro.anticlicker.main.ClickerCommand;
import de.quavotro.anticlicker.main.Main;

import java.util.HashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * Times inventory shift-clicks and left-clicks per player. Gaps that are too short, or too many
 * gaps of similar length, mark the player in ClickerCommand.itemswitchCheckFinished.
 */
public class ItemSwitch implements Listener {
	
	Main plugin;
	
	public HashMap<Player, Long> lastDoubleClick = new HashMap<Player, Long>();
	public HashMap<Player, Long> lastLeftClick = new HashMap<Player, Long>();
	public HashMap<Player, Long> lastShiftClick = new HashMap<Player, Long>();

	public HashMap<Player, long[]> redirect = new HashMap<Player, long[]>();
	
	public HashMap<Player, Integer> counter = new HashMap<Player, Integer>();
	
	
	/**
	 * This holds 20 slots. The counter is raised before each write and reset at 15, so clicks fill
	 * only indices 1 to 15.
	 */
	public long[] delay = new long[constants[0]];
	
	
	public HashMap<Integer, Integer> pattern = new HashMap<Integer, Integer>();
	
	
	// numeric constants used by the checks below
	private static int[] constants;                                         
	static{initConstants();
	}	private static void initConstants(){constants=new int[8]
	;constants[0] = 20;constants[1] = 0;constants[2] = " " .length()
	;constants[3] = 15;constants[4] = 100;constants[5] = 10;constants[6] = 13;constants[7] = 50;}private static boolean isAtLeast(int int1,int int2){return int1>=int2;}private static boolean isNotPositive(int int1){return int1<=0;}private static int compareLongsFirst(long long1,long long2){return long1<long2?-1:long1==long2?0:1;}private static boolean isPositive(int int1){return int1>0;}private static int compareLongsSecond(long long1,long long2){return long1<long2?-1:long1==long2?0:1;}private static boolean isNegative(int int1){return int1<0;}private static boolean isNonZero(int int1){return int1!=0;}
	
	private static boolean isZero(int int1){return int1==0;}private static boolean isNonNegative(int int1){return int1>=0;}
	
	public ItemSwitch (Main plugin) {
		this.plugin=plugin;
	}
	
	@EventHandler
	public void onInventoryClick(InventoryClickEvent event) {
		if(isZero(event.getWhoClicked() instanceof Player?1:0)) return;
		Player player=(Player) event.getWhoClicked();

		lastDoubleClick.putIfAbsent(player, (long) constants[(1)]);
		counter.putIfAbsent(player, (int) constants[(1)]);

		
		
		// Reusing the player's stored array keeps gaps from earlier clicks in place for
		// checkPattern.
		if(isNonZero(redirect.containsKey(player)?1:0))
			{delay=redirect.get(player
		   );}
		else
			{delay=new long[constants[0]];}
		if(isNonZero(event.isShiftClick()?1:0)&&isZero(event.getClick().equals(ClickType.CREATIVE)?1:0)) {
			{lastShiftClick.putIfAbsent(player, (long) constants[(1)]);}
			counter.put(player, counter.get(player) + constants[(2)]);
			// The first shift-click is measured from 0, so its gap is the whole current time.
			delay[counter.get(player)]=System.currentTimeMillis()-lastShiftClick.get(player);
			// Shift-click gaps from 3 to 49 ms fail.
			if(isNegative(compareLongsFirst(System.currentTimeMillis() - lastShiftClick.get(player), 50L)) && isNonNegative(compareLongsFirst(System.currentTimeMillis() - lastShiftClick.get(player), 3L)))
				checkFailed(player);
			{lastShiftClick.put(player, System.currentTimeMillis());}
		}else if(isNonZero(event.isLeftClick()?1:0)&&isZero(event.getClick().equals(ClickType.DOUBLE_CLICK)?1:0)&&isZero(event.getClick().equals(ClickType.CREATIVE)?1:0)&&isPositive(compareLongsFirst(System.currentTimeMillis() - lastDoubleClick.get(player), 100L))) {
			{lastLeftClick.putIfAbsent(player, (long) constants[(1)]);}
			// This branch runs only for left clicks more than 100 ms after the last double click,
			// so the clicks that form a double click are not timed.
			counter.put(player, counter.get(player) + constants[(2)]);
			delay[counter.get(player)]=System.currentTimeMillis()-lastLeftClick.get(player);
			// Left-click gaps under 50 ms fail, with no lower bound.
			if(isNegative(compareLongsFirst(System.currentTimeMillis() - lastLeftClick.get(player), 50L)))
				checkFailed(player);
			{lastLeftClick.put(player, System.currentTimeMillis());}
		}
		{redirect.put(player, delay);}
		if(isNonZero(event.getClick().equals(ClickType.DOUBLE_CLICK)?1:0))
			{lastDoubleClick.put(player, System.currentTimeMillis());}
		// After 15 timed clicks the counter restarts and the gaps are scanned. The array is not
		// cleared, so older gaps stay until they are overwritten.
		if(isAtLeast(counter.get(player),constants[(3)])) {
			counter.put(player,constants[(1)]);
			checkPattern(player);
		}
	}
	
	/**
	 * This only ever sets true; nothing here clears the flag.
	 */
	public void checkFailed(Player player) {
		{ClickerCommand.itemswitchCheckFinished.put(player, constants[(2)]!=0);}
	}
	
	// counts the recorded delays in 100 ms buckets and fails the check when one bucket holds too many
	public void checkPattern(Player player) {
		delay=redirect.get(player);
		int pos = constants[(1)];
		while(!isAtLeast(pos,delay.length)) {
			// Gaps over 10 seconds are not counted.
			if(isNotPositive(compareLongsSecond(delay[pos], 10000L))) {
				// Integer division makes 100 ms buckets keyed in steps of 10. For example, 237 ms
				// gives 237/100 = 2, which goes to slot 20.
				int slot=(int) delay[pos] / constants[(4)] * constants[(5)];
				pattern.putIfAbsent(slot, constants[(1)]);
				pattern.put(slot, pattern.get(slot) + constants[(2)]);
			}
			pos++;
		}
		int pos2 = constants[(1)];
		// Keys 0 to 49 only reach slots 0 to 40, that is, gaps under 500 ms. Unwritten entries
		// hold 0 and count toward slot 0.
		while(!isAtLeast(pos2,constants[(7)])) {
			pattern.putIfAbsent(pos2, constants[(1)]);
			// Thirteen or more gaps in one bucket fail.
			if(isAtLeast(pattern.get(pos2),constants[(6)])) {
				checkFailed(player);
			}
			pos2++;
		}
		// Clearing keeps bucket counts from carrying into the next scan.
		pattern.clear();
	}	
}
