/*
 * Runs the anticlicker command, which watches a player for click cheating over repeated sampling
 * windows. checkPlayer starts a long timer whose every run calls runChecks. runChecks reads
 * per-second click counts from CpsCheck into an array and hands it to analysis, which scores it
 * with up to six configurable checks. Each failed check adds its weight to the player's violation
 * level in a static map, is logged through logCheck and may be broadcast. autoBan then turns that
 * level into a certainty used for alerts and bans, while delayCheck, called on each click, fills
 * the ten-slot ring of click intervals that the last two checks read.
 */
package de.quavotro.anticlicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * One instance serves as the command's executor; its instance fields are shared by every watch it
 * starts, while the violation, certainty and click-interval maps are static and keyed by Player.
 */
public class ClickerCommand implements CommandExecutor {
        Main plugin;

        public ClickerCommand(Main plugin) {
            this.plugin = plugin;
        }

        /**
         * Watch length in ticks, shared by all running watches of this executor; each timer run
         * rewrites it from its own time and unit just before comparing, so one player's watch does
         * not use another's value.
         */
        int realtime = 0;
        HashMap<Player, Double> currentcertain = new HashMap<>();


        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

            // Color codes in the configured prefix are written with & and turned into the § form
            // the client renders.
            String prefix = plugin.getConfig().getString("prefix").replace('&', '§');
            if (command.getName().equalsIgnoreCase("anticlicker")) {
                // Four arguments start a watch: player name, time, unit and sample size in
                // seconds.
                if (args.length == 4) {
                    // The player is looked up before the permission check, so a sender without
                    // permission still learns whether the name is online.
                    Player player = Bukkit.getPlayer(args[0]);
                    if(player != null && player.isOnline()) {
                        if(sender.hasPermission("anticlicker.use")) {

                            // A non-numeric time or sample size, or a sample size under 1, gets the usage.
                            int time;
                            char unit;
                            int samplesize;
                            try {
                                time = Integer.parseInt(args[1]);
                                // Only the first character of the unit matters, so "hours" reads
                                // as h; a character other than s, m or h makes checkPlayer take
                                // the time as raw ticks.
                                unit = args[2].charAt(0);
                                samplesize = Integer.parseInt(args[3]);
                            } catch (NumberFormatException e) {
                                return false;
                            }
                            if (samplesize < 1) return false;

                            String startmessage = plugin.getConfig().getString("starting-message").replace("%prefix%", prefix).replace("%player%", player.getName()).replace("&", "§");
                            // The start notice goes only to holders of anticlicker.see.
                            Bukkit.broadcast(startmessage, "anticlicker.see");

                            // Returns at once; the watch itself runs on scheduler timers.
                            checkPlayer(player, time, unit, samplesize, sender);

                        } else {
                            sender.sendMessage("§cYou do not have permission!");
                        }
                    } else {
                        sender.sendMessage("§cThat player is not online!");
                    }
                } else {
                    if(args.length == 2 && args[0].equalsIgnoreCase("certain")) {
                        Player player = Bukkit.getPlayer(args[1]);
                        if (player != null && player.isOnline()) {
                            if (sender.hasPermission("anticlicker.use")) {
                                // The certainty is shown as a truncated whole percent, e.g. 0.537
                                // shows as 53 %.
                                sender.sendMessage(prefix + " §d" + player.getName() + " §7is currently valued at a certainty of §d"+ (int)(certain.get(player)*100) + " %");
                            } else {
                                sender.sendMessage("§cYou do not have permission!");
                            }
                        } else {
                            sender.sendMessage("§cThat player is not online!");
                        }
                    } else {
                        // Any other argument shape prints these usage lines; returning false also
                        // makes Bukkit send the command's usage from the plugin description.
                        sender.sendMessage("§dAntiClicker v1.2.2");
                        sender.sendMessage("§c/anticlicker <player> <time> <s/m/h> <samplesize>");
                        sender.sendMessage("§c/anticlicker certain <player>");
                        return false;
                    }
                }
            }
                // Reached for handled cases, including a denied permission or an offline player,
                // so Bukkit adds no usage text for those.
                return true;
            }

    /**
     * Violation level per player, raised by failed checks in analysis, lowered a little after each
     * analysis, and set to 0 on join, on reset and when a ban is triggered.
     */
    private static HashMap<Player, Double> violations = new HashMap<>();
    /**
     * Last certainty computed by autoBan per player (level over 1.3 times the sum of the first
     * four weights), read by the certain subcommand and set to 0 on join.
     */
    public static HashMap<Player, Double> certain = new HashMap<>();

        /**
         * Each run of the outer timer starts one sampling window of samplesize seconds; the extra
         * 100 ticks in the interval let that window finish about five seconds before the next run
         * starts it again.
         */
        public void checkPlayer(Player player, int time, char unit, int samplesize, CommandSender sender) {

            // Window length in ticks at 20 ticks per second, e.g. samplesize 11 gives 220.
            int period = (samplesize * 20);

            new BukkitRunnable() {
                int counter = 0;

                public void run() {
                    // The watch length is converted to ticks, e.g. 3 h becomes 3*60*60*20 =
                    // 216000.
                    if (unit == 's') {
                        realtime = time * 20;
                    } else if (unit == 'm') {
                        realtime = time * 60 * 20;
                    } else if (unit == 'h') {
                        realtime = time * 60 * 60 * 20;
                    } else {
                        realtime = time;
                    }

                    counter++;

                    // cancel only stops later runs, so the run that cancels still starts one more
                    // window below. The limit compares sampled time, counter*period, not elapsed
                    // time with its 100-tick gaps; with 3 h and samplesize 11, 982*220 first
                    // exceeds 216000, so the 982nd run is the last.
                    if (!player.isOnline()) cancel();
                    if (counter * period > realtime) cancel();

                   runChecks(player, sender, samplesize);

                }
            }.runTaskTimer(plugin, (period + 100), (period + 100));
        }

        /**
         * Samples click counts once per second for samplesize seconds and passes the full array to
         * analysis.
         */
        public void runChecks(Player player, CommandSender sender, int samplesize) {

            int[] cps = new int[samplesize];

            // Clears clicks made before the window, so the first slot holds only the first second.
            CpsCheck.resetClicks(player);

            new BukkitRunnable() {

                int zaehler = 0;
                int currentCps = 0;

                public void run() {

                    // Holds the clicks counted by CpsCheck.addClick since the previous reset, so
                    // each slot covers one second.
                    currentCps = CpsCheck.getClicks(player);
                    cps[zaehler] = currentCps;
                    // A reading of exactly 20 is stored as 0, which the later checks treat like a
                    // second without clicks.
                    if (cps[zaehler] == 20) cps[zaehler] = 0;

                    // Checked before the increment, so the last reading lands in slot samplesize-1
                    // and analysis gets a full array; e.g. samplesize 11 finishes on the 11th run,
                    // 220 ticks after the start.
                    if (zaehler >= (samplesize - 1)) {
                        cancel();
                        analysis(cps, player, samplesize);
                    }
                    // The offline test comes after the analysis call, so a player who leaves
                    // during the final second is still analysed.
                    if (!player.isOnline()) {
                        cancel();
                    }
                    zaehler++;
                    CpsCheck.resetClicks(player);

                }
            }.runTaskTimer(plugin, 20, 20);

        }

        /**
         * Every check reads its threshold and weight from config on each call. A failed check adds
         * its weight, broadcasts a debug line if debug is on and logs the failure; autoBan then
         * evaluates the level and a share of the decrease setting is subtracted.
         */
        public void analysis(int[] cps, Player player, int samplesize) {


            String prefix = plugin.getConfig().getString("prefix").replace('&', '§');




            //check Average CPS:

            boolean enableone = plugin.getConfig().getBoolean("enable-one");

            double maxaverage = plugin.getConfig().getDouble("max-average");
            int weightone = plugin.getConfig().getInt("weight-one");

            double average = 0;

            if (enableone) {

                for(int i=0; i < samplesize; i++){
                    average = average + cps[i];
                }

                // Mean clicks per second, e.g. {12,14,13} gives 13.0; it must be strictly above
                // max-average to count.
                average = average / samplesize;

                if (average > maxaverage) {
                    violations.put(player, violations.get(player) + weightone);
                    if (plugin.getConfig().getBoolean("debug")) {
                        String debugmessage = plugin.getConfig().getString("debug-message").replace("%prefix%", prefix).replace("%player%", player.getName()).replace("%check%", "Average").replace("%debug%", average + " CPS").replace("&", "§").replace("%vl%", violations.get(player).intValue() + "");
                        Bukkit.broadcast(debugmessage, "anticlicker.see");
                    }
                    logCheck(player, "Average", violations.get(player));
                }
            }






            // check MaxCPS:

            boolean enabletwo = plugin.getConfig().getBoolean("enable-two");

            double maxcps = plugin.getConfig().getDouble("max-cps");
            int weighttwo = plugin.getConfig().getInt("weight-two");

            if (enabletwo) {
                for (int i=0; i < samplesize; i++) {
                    // Only the first second over max-cps counts: setting i to samplesize ends the
                    // loop, so a window adds weight-two at most once.
                    if (cps[i] > maxcps) {
                        violations.put(player, violations.get(player) + weighttwo);
                        if (plugin.getConfig().getBoolean("debug")) {
                            String debugmessage = plugin.getConfig().getString("debug-message").replace("%prefix%", prefix).replace("%player%", player.getName()).replace("%check%", "MaxCPS").replace("%debug%", cps[i] + " CPS").replace("&", "§").replace("%vl%", violations.get(player).intValue() + "");
                            Bukkit.broadcast(debugmessage, "anticlicker.see");
                        }
                        i = samplesize;
                        logCheck(player, "MaxCPS", violations.get(player));
                    }
                }
            }




            // check for Consistency:

            boolean enablethree = plugin.getConfig().getBoolean("enable-three");

            double strictness = plugin.getConfig().getDouble("strictness");
            int weightthree = plugin.getConfig().getInt("weight-three");
            // Sized to the sample count, so the pair loop never fills its last slot, which stays
            // 0.
            double[] diff = new double[samplesize];

            if (enablethree) {
                for (int i = 0; i < (cps.length - 1); i++) {
                    diff[i] = Math.abs(cps[i] - (cps[i + 1]));
                    // Equal seconds and changes of 5 or more either way become 100, so the sum
                    // below skips them.
                    if (diff[i] == 0 || diff[i] >= 5) {
                        diff[i] = 100;
                    }     //verwirft Saves und größere CPS
                }

                double averagediff = 0;

                // diff[j] < 20 leaves out the slots marked 100; if every step was marked, the sum
                // is 0 and the lower bound of 0.05 below stops a violation.
                for (int j = 0; j < (diff.length - 1); j++) {
                    if (diff[j] < 20) {  //verwirft Saves (höhere Differenzen) und 'saves'
                        averagediff = averagediff + diff[j];
                    }
                }

                // The sizes of the changes are summed. For cps {10,11,10,12}, the diffs are 1, 1,
                // 2 and the unused last slot 0. The sum is 4, and dividing by the full length 4
                // gives 1.
                averagediff = averagediff / diff.length;

                if (averagediff <= strictness && averagediff > 0.05) {
                    violations.put(player, violations.get(player) + weightthree);
                    if (plugin.getConfig().getBoolean("debug")) {
                        String debugmessage = plugin.getConfig().getString("debug-message").replace("%prefix%", prefix).replace("%player%", player.getName()).replace("%check%", "Consistency").replace("%debug%", averagediff + " +-CPS").replace("&", "§").replace("%vl%", violations.get(player).intValue() + "");
                        Bukkit.broadcast(debugmessage, "anticlicker.see");
                    }
                    logCheck(player, "Consistency", violations.get(player));

                }
            }




            // check for Pattern:

            int range = plugin.getConfig().getInt("range");
            int weightfour = plugin.getConfig().getInt("weight-four");
            double latency = plugin.getConfig().getDouble("latency");

            boolean enablefour = plugin.getConfig().getBoolean("enable-four");

            // Indices run from 0 to range-1, one counter per click count.
            int[] same = new int[range];


            if (enablefour) {
                // same[n] counts the seconds with exactly n clicks. Counts of range or more are
                // never tallied.
                for (int zahl = 0; zahl < range; zahl++) {         // checks on various numbers
                    for (int stelle = 0; stelle < samplesize; stelle++) {     // samplesize digits
                        if (cps[stelle] == zahl) {
                            same[zahl]++;
                        }     // end if cps[stelle]
                    }
                }
                // Skipped when at least half the seconds had no clicks, and for windows shorter
                // than 8 seconds; e.g. samplesize 11 allows at most 5 idle seconds.
                if ((!(same[0] >= samplesize * 0.5)) && samplesize >= 8) {
                    for (int zahl = 1; (zahl < range); zahl++) {
                        // A nonzero count repeated in at least samplesize*latency seconds fails,
                        // e.g. samplesize 11 with latency 0.5 needs 6 equal seconds. Moving zahl
                        // past range ends the loop, so weight-four is added once per window at
                        // most.
                        if (same[zahl] >= samplesize * latency) {
                            violations.put(player, violations.get(player) + weightfour);
                            if (plugin.getConfig().getBoolean("debug")) {
                                String debugmessage = plugin.getConfig().getString("debug-message").replace("%prefix%", prefix).replace("%player%", player.getName()).replace("%check%", "Pattern").replace("%debug%", zahl + " clicked " + same[zahl] + " times").replace("&", "§").replace("%vl%", violations.get(player).intValue() + "");
                                Bukkit.broadcast(debugmessage, "anticlicker.see");
                            }
                            logCheck(player, "Pattern", violations.get(player));
                            zahl = range + 1;
                        }
                    }
                }
            }     // end if enable-four

            int weightfive = plugin.getConfig().getInt("weight-five");

            boolean enablefive = plugin.getConfig().getBoolean("enable-five");

            double delayAverage;

            if (enablefive) {
                // Runs only after delayCheck has filled a fresh batch of ten intervals, and clears
                // the flag so the same batch is not scored twice.
                if (delayCheckFinished.get(player)) {

                    delayCheckFinished.put(player, false);

                    delayAverage = 0;

                    for (int x = 0; x < 10; x++) {
                        delayAverage = delayAverage + clickDelay.get(player)[x];
                    }
                    // Average gap between clicks in milliseconds; it fails when no more than 20 ms
                    // above the gap at max-cps, e.g. max-cps 20 gives 1000/20 + 20 = 70 ms, about
                    // 14.3 clicks per second.
                    delayAverage = delayAverage / 10;
                    if (delayAverage <= (1000 / maxcps) + 20) {
                        violations.put(player, violations.get(player) + weightfive);
                        if (plugin.getConfig().getBoolean("debug")) {
                            String debugmessage = plugin.getConfig().getString("debug-message").replace("%prefix%", prefix).replace("%player%", player.getName()).replace("%check%", "Delay").replace("%debug%", delayAverage + " ms").replace("&", "§").replace("%vl%", violations.get(player).intValue() + "");
                            Bukkit.broadcast(debugmessage, "anticlicker.see");
                        }
                        logCheck(player, "Delay", violations.get(player));
                    }
                }     // end if delayCheckFinished
            }     //end if enabled


            int weightsix = plugin.getConfig().getInt("weight-six");

            boolean enablesix = plugin.getConfig().getBoolean("enable-six");
            int failed = 0;

            if (enablesix) {
                // Uses its own ready flag, so it scores the same batch as the Delay check
                // independently of it.
                if (doubleCheckFinished.get(player)) {
                    doubleCheckFinished.put(player, false);
                    for (int y = 0; y < 10; y++) {
                        // An interval under half the max-cps gap counts, e.g. under 25 ms for
                        // max-cps 20; five or more such intervals out of ten fail.
                        if (clickDelay.get(player)[y] < 1000 / maxcps / 2) {
                            failed++;
                        }
                    }
                    if (failed >= 5) {
                        violations.put(player, violations.get(player) + weightsix);
                        if (plugin.getConfig().getBoolean("debug")) {
                            String debugmessage = plugin.getConfig().getString("debug-message").replace("%prefix%", prefix).replace("%player%", player.getName()).replace("%check%", "Double").replace("%debug%", "failed " + failed + " times").replace("&", "§").replace("%vl%", violations.get(player).intValue() + "");
                            Bukkit.broadcast(debugmessage, "anticlicker.see");
                        }
                        failed = 0;
                        logCheck(player, "Double", violations.get(player));
                    }
                }     // end if doubleCheckFinished
            }    // end if enabled


            // autoBan sees the level including this window's weights, before the decrease below.
            autoBan(player, violations.get(player));  // start auto-ban Handling

            // A fifth of the decrease setting is removed per window, e.g. 10 gives 2; a level
            // below that amount is left unchanged.
            double decrease = plugin.getConfig().getDouble("decrease") / 5;

            if (violations.get(player) >= decrease) {
                violations.put(player, violations.get(player) - decrease);
            }
        }

        /**
         * Turns the level into a certainty, stores it in certain and acts on two thresholds:
         * ban-certainty triggers the ban commands and alert-certainty a broadcast alert, and a
         * threshold of 0 or less disables its action.
         */
        public void autoBan(Player player, double vl) {

            String prefix = plugin.getConfig().getString("prefix").replace('&', '§');
            String bancommand = plugin.getConfig().getString("bancommand");

            int weightone = plugin.getConfig().getInt("weight-one");
            int weighttwo = plugin.getConfig().getInt("weight-two");
            int weightthree = plugin.getConfig().getInt("weight-three");
            int weightfour = plugin.getConfig().getInt("weight-four");

            double bancertain = plugin.getConfig().getDouble("ban-certainty");

            int maxVL = (weightone + weighttwo + weightthree + weightfour);
            // Only the first four weights set the scale, e.g. weights 2, 3, 4 and 5 sum to 14, so
            // a level of 9.1 gives 9.1 / 18.2 = 0.5.
            certain.put(player, violations.get(player) / (maxVL * 1.3));

            if (certain.get(player) >= bancertain && bancertain > 0) {

                String banmessage = plugin.getConfig().getString("ban-message");
                // The level is reset at once, so later windows start from 0 while the ban waits;
                // the certainty stored above keeps its value.
                violations.put(player, 0d);

                Bukkit.broadcast(banmessage.replace("%player%", player.getName()).replace("&", "§").replace("%prefix%", prefix), "anticlicker.see");

                // The ban fires on the 11th run of a one-second timer, about 220 ticks (11 s)
                // after this point.
                new BukkitRunnable() {
                    int counter = 0;

                    public void run() {
                        if (counter >= 10) {
                            // A list separated by ; is sent as separate console commands, each
                            // with %player% filled in.
                            if (bancommand.contains(";")) {
                                for (String cmds : bancommand.split(";")) {
                                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmds.replace("%player%", player.getName()));
                                }
                            } else {
                                Bukkit.dispatchCommand(Bukkit.getServer().getConsoleSender(), bancommand.replace("%player%", player.getName()));
                            }
                            cancel();
                        }
                        counter++;
                    }
                }.runTaskTimer(plugin, 20, 20);
            }
            double alertcertain = plugin.getConfig().getDouble("alert-certainty");
            // An alert fires only when a player's certainty beats the highest value alerted so far
            // for that player.
            if (certain.get(player) >= alertcertain && alertcertain > 0 && certain.get(player) > currentcertain.getOrDefault(player, 0d)) {

                currentcertain.put(player, certain.get(player));

                // The uncapped value was already recorded in currentcertain; the cap makes the
                // alert show at most 100.
                if(certain.get(player) > 1) certain.put(player, 1d);

                String alertmessage = plugin.getConfig().getString("alert-message");
                Bukkit.broadcast(alertmessage.replace("%player%", player.getName()).replace("&", "§").replace("%prefix%", prefix).replace("%vl%", violations.get(player) + "").replace("%certain%", ((int) (certain.get(player) * 100)) + ""), "anticlicker.see");

            }
        }

        /**
         * Returns 0 for a player with no entry.
         */
        public static double getViolations(Player player) {
            return (violations.getOrDefault(player, 0d));
        }

        public static void resetViolations(Player player) {
            violations.put(player, 0d);
        }

        /**
         * Each call creates a LogFile and writes one line stamped with local time as
         * month/day/two-digit year and 24-hour clock; the level is truncated to a whole number.
         */
        public void logCheck(Player player, String check, Double vl) {
            LogFile logFile = new LogFile(plugin);

            DateFormat df = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
            String date = df.format(new Date());

            logFile.write(player,"[" + date + "] " + player.getName() + " failed " + check + ", VL: " + vl.intValue());

        }


        /**
         * Time of each player's last click in epoch milliseconds; it is set to 0 on join, so the
         * first interval after a join is the whole current epoch time and raises that batch's
         * average.
         */
        static HashMap<Player, Double> currentMillis = new HashMap<>();

        /**
         * Ready flags raised by delayCheck every ten clicks; the Delay and Double checks each
         * clear their own.
         */
        static HashMap<Player, Boolean> delayCheckFinished = new HashMap<>();
        static HashMap<Player, Boolean> doubleCheckFinished = new HashMap<>();

        public static HashMap<Player, Integer> delayIndex = new HashMap<>();

        /**
         * The last ten click intervals in milliseconds per player, overwritten in order, one slot
         * per click.
         */
        public static HashMap<Player, double[]> clickDelay = new HashMap<>();

        /**
         * Called from CpsCheck.addClick for each click; records the gap since the previous click.
         */
        public static void delayCheck(Player player) {

            int index = delayIndex.getOrDefault(player, 0);
            // The wrap happens before writing, so index 10 is never written and the ready flags go
            // up every 10 clicks of the player.
            if (index >= 10) {
                delayCheckFinished.put(player, true);
                doubleCheckFinished.put(player, true);
                index = 0;
            }

            // computeIfAbsent creates the ring on a player's first click, since join does not
            // create one.
            clickDelay.computeIfAbsent(player, key -> new double[10])[index] = System.currentTimeMillis() - currentMillis.getOrDefault(player, 0d);


            currentMillis.put(player, (double) System.currentTimeMillis());
            delayIndex.put(player, index + 1);
        }
    }
