/*
 * Flags players whose inventory clicks come too fast or too regularly, by timing shift-clicks and
 * plain left-clicks for each player. Each counted click stores the gap since the previous click of
 * its kind in that player's 20-slot array held in redirect, at the index given by that player's
 * counter. Shift-click gaps of 3 to 69 ms and left-click gaps under 70 ms flag the player at once.
 * Once 15 gaps are counted, the counter resets and checkPattern buckets the stored gaps, flagging
 * the player if a checked bucket reaches 13 entries. A flag only puts true for the player in
 * ClickerCommand.cheststealerCheckFinished.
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

public class ChestStealer implements Listener {

    Main plugin;
    public ChestStealer(Main plugin) {

        this.plugin = plugin;

    }

    /**
     * Repeated failures just put true again for the same player.
     */
    public void checkFailed(Player player) {
        ClickerCommand.cheststealerCheckFinished.put(player, true);
    }

    /**
     * Timestamps in milliseconds; a missing entry is seeded with 0, so the first gap of each kind
     * equals the current epoch time, which is above every threshold and above the 10000 ms pattern
     * limit.
     */
    public HashMap<Player, Long> lastDoubleClick = new HashMap<Player, Long>();
    public HashMap<Player, Long> lastShiftClick = new HashMap<Player, Long>();
    public HashMap<Player, Long> lastLeftClick = new HashMap<Player, Long>();
    /**
     * Each player's gap array is mutated in place through delay and put back after every click.
     */
    public HashMap<Player, long[]> redirect = new HashMap<Player, long[]>();
    /**
     * Incremented before each write, so gaps land in slots 1 to 15; it never exceeds 15 because
     * reaching 15 resets it.
     */
    public HashMap<Player, Integer> counter = new HashMap<Player, Integer>();
    /**
     * Instance initializers run after the static block, so constants is set here and the length is
     * 20.
     */
    public long[] delay = new long[constants[0]];
    /**
     * Maps bucket key to hit count; it is filled and cleared within one checkPattern call.
     */
    public HashMap<Integer, Integer> pattern = new HashMap<Integer, Integer>();

    private static final int[] constants;

    static {
        constants = new int[8];
        constants[0] = 20;
        constants[1] = 0;
        constants[2] = 1;
        constants[3] = 15;
        constants[4] = 100;
        constants[5] = 10;
        constants[6] = 13;
        constants[7] = 50;
    }

    public void checkPattern(Player player){

        delay = redirect.get(player);

        // bucket the click delays and count how often each bucket occurs
        for(int i = constants[1] ; i < delay.length ; i++){
            if(Long.compare(delay[i], (long) 10000) <= 0){
                // The cast applies before the integer division, so the remainder is dropped: a 250
                // ms gap gives 250 / 100 * 10 = 20. Slots 0 and 16 to 19 are never written and
                // stay 0, adding five hits to key 0 on every check.
                int key = (int) delay[i] / constants[4] * constants[5];
                pattern.putIfAbsent(key, constants[1]);
                pattern.put(key, pattern.get(key) + constants[2]);
            }
        }

        // In 0 to 49 only keys 0, 10, 20, 30 and 40 can be non-zero, so only gaps below 500 ms can
        // reach 13 hits; putIfAbsent keeps get from returning null for the other keys.
        for(int j = constants[1] ; j < constants[7] ; j++){
            pattern.putIfAbsent(j, constants[1]);
            if(pattern.get(j) >= constants[6]){
                checkFailed(player);
            }
        }

        // Clearing keeps counts from carrying into the next check, since this map is shared by all
        // players.
        pattern.clear();

    }

    @SuppressWarnings("incomplete-switch")
	@EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        
        // Every map is keyed by Player, so clicks from other entities are ignored.
        if(!(event.getWhoClicked() instanceof Player)) return;
        
        Player player = (Player) event.getWhoClicked();

        lastDoubleClick.putIfAbsent(player, (long) constants[1]);
        counter.putIfAbsent(player, constants[1]);

        // A player's first click gets a fresh zeroed array, which is stored in redirect after the
        // timing steps.
        if(redirect.containsKey(player)){
            delay = redirect.get(player);
        } else {
            delay = new long[constants[0]];
        }

        // Maps the boolean to 1 or 0, so shift-clicks take case 1 and all other clicks take case
        // 0.
        switch(Integer.compare( event.isShiftClick() ? constants[2] : constants[1] , constants[1])){

            case 1:
                switch (Integer.compare( event.getClick().equals(ClickType.CREATIVE) ? constants[2] : constants[1] , constants[1] )) {

                    case 0:
                        lastShiftClick.putIfAbsent(player, (long) constants[1]);
                        counter.put(player, counter.get(player)+constants[2]);
                        delay[counter.get(player)] = System.currentTimeMillis() - lastShiftClick.get(player);
                        // For example, a 40 ms gap fails, while a 2 ms gap falls below the inner 3
                        // ms bound and passes.
                        switch(Integer.compare(Long.compare( System.currentTimeMillis() - lastShiftClick.get(player) , 70L ) , constants[1] )){
                            case -1:
                            	switch(Integer.compare(Long.compare( System.currentTimeMillis() - lastShiftClick.get(player) , 3L ) , constants[1] )){
                                
                            	case 1 ^ 0:
                            	case 0:
                            		checkFailed(player); 
                            		break;
                                
                            	}
                        }
                        lastShiftClick.put(player, System.currentTimeMillis());
                        break;
                }
                break;
            case 0:

                // Only left-clicks that are neither double nor creative clicks, and that come more
                // than 100 ms after the last double-click, are timed; exactly 100 ms is skipped.
                switch(Integer.compare(event.isLeftClick() ? constants[2] : constants[1] , constants[1])){
                    case 1:
                        switch (Integer.compare(event.getClick().equals(ClickType.DOUBLE_CLICK) ? constants[2] : constants[1] , constants[1])){
                            case 0:
                                switch( Integer.compare(event.getClick().equals(ClickType.CREATIVE) ? constants[2] : constants[1] , constants[1] ) ){
                                    case 0:
                                        switch(Integer.compare( Long.compare(System.currentTimeMillis() - lastDoubleClick.get(player), (long) 100), constants[1])){
                                            case 1:
                                                lastLeftClick.putIfAbsent(player, (long) constants[1]);
                                                counter.put(player, counter.get(player)+constants[2]);
                                                delay[counter.get(player)] = System.currentTimeMillis() - lastLeftClick.get(player);
                                                switch(Integer.compare(Long.compare( System.currentTimeMillis() - lastLeftClick.get(player) , 70L ) , constants[1] )){
                                                    case -1:
                                                        // Left-click gaps have no lower bound, so any gap
                                                        // under 70 ms fails.
                                                        checkFailed(player); break;
                                                }
                                                lastLeftClick.put(player, System.currentTimeMillis());
                                                break;
                                        }
                                }
                        }
                }

        }

        redirect.put(player, delay);

        // Recorded after the timing above, so a double-click only affects later left-clicks.
        switch (Integer.compare(event.getClick().equals(ClickType.DOUBLE_CLICK) ? constants[2] : constants[1] , constants[1])){
            case 1:
                lastDoubleClick.put(player, System.currentTimeMillis());
                break;
        }

        // Old slot values remain after the reset and are overwritten from slot 1 in the next
        // round.
        switch (Integer.compare(counter.get(player) , constants[3])){
            case 1 ^ 0:
            case 0:
                counter.put(player, constants[1]);
                checkPattern(player);
                break;
        }

    }

}
