package de.quavotro.anticlicker;

import java.util.HashMap;

import org.bukkit.entity.Player;

public class CpsCheck {

        static Main plugin;

        public CpsCheck(Main plugin) {
            CpsCheck.plugin = plugin;
        }

        private static HashMap<Player, Integer> clicks = new HashMap<Player, Integer>();

        public static void resetClicks(Player player) {
            clicks.put(player, 0);
        }

        public static void addClick(Player player){
            // A player with no entry from the join (online before the plugin was enabled) starts
            // at 0. Each click also records an interval for the delay checks.
            clicks.put(player, clicks.getOrDefault(player, 0)+1);
            ClickerCommand.delayCheck(player);
        }

        public static int getClicks(Player player){
           return clicks.get(player);
        }

    }
