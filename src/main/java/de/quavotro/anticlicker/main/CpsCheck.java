/*
 * Keeps a per-player click count in static state: resetClicks sets it to 0, addClick adds one and
 * then calls ClickerCommand.delayCheck, and getClicks returns it as a double.
 */
package de.quavotro.anticlicker.main;

import java.util.HashMap;

import org.bukkit.entity.Player;

public class CpsCheck {
    private static int[] settings = {1, 0};
    static HashMap<Player, Integer> clicks = new HashMap<>();

    public static void resetClicks(Player player) {
        clicks.put(player, settings[1]);
    }

    public static void addClick(Player player) {
        // Needs an earlier resetClicks for the player, since unboxing a missing count throws
        // NullPointerException.
        clicks.put(player, clicks.get(player) + settings[0]);
        ClickerCommand.delayCheck(player);
    }

    public static double getClicks(Player player) {
        return clicks.get(player);
    }
}
