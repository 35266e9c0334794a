/*
 * Flags players whose knockback looks too small. Move events record when each player last moved
 * sideways, and each qualifying hit records the player's position and an expected distance, then
 * compares how far they actually went three ticks later. Samples build up per player in the shared
 * counter and failed maps. Every fifteenth sample triggers an evaluation that reports the player
 * through ClickerCommand.velocityCheckFinished when at least thirteen failed, and then clears both
 * counts.
 */
package de.quavotro.anticlicker.checks;

import de.quavotro.anticlicker.main.ClickerCommand;
import de.quavotro.anticlicker.main.Main;

import java.util.HashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerMoveEvent;

public class VelocityA implements Listener {

    public HashMap<Player, Integer> counter = new HashMap<>();

    public HashMap<Player, Integer> failed = new HashMap<>();

    public HashMap<Player, Long> lastMove = new HashMap<>();

    /**
     * Index 0 is the reset value 0, index 1 is the failure threshold 13, and index 2 is nonzero,
     * so checkFailed stores true.
     */
    private static int[] settings = {0x0, 0xD, 0x1};

    Main plugin;

    public VelocityA(Main plugin) {
        this.plugin = plugin;
    }

    private void resetStats(Player player) {
        counter.put(player, settings[0x0]);
        failed.put(player, settings[0x0]);
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        double x = event.getFrom().getX();
        double nX = event.getTo().getX();
        // Only a change of at least 0.1 blocks on X or Z counts, so vertical movement or slight
        // drift leaves the timestamp unchanged.
        if ((Math.abs(x - nX) >= 0.1) || Math.abs(event.getFrom().getZ() - event.getTo().getZ()) >= 0.1) {
            lastMove.put(event.getPlayer(), System.currentTimeMillis());
        }
    }

    @EventHandler
    public void onGettingHit(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        Player player = (Player) event.getEntity();
        // Seeds the timestamp for a player with no recorded move so the unboxing get calls below
        // cannot hit null; such a player counts as having just moved and gets multiplier 1.0.
        lastMove.putIfAbsent(player, System.currentTimeMillis());
        // The longer the player has stood still, the more knockback is expected
        double multi;
        // Example: a last move 500 ms ago fails the 100 ms test but passes the 1000 ms one, so
        // multi is 2.5.
        if ((System.currentTimeMillis() - lastMove.get(player)) <= 100L) {
            multi = 1.0D;
        } else if ((System.currentTimeMillis() - lastMove.get(player)) <= 1000L) {
            multi = 2.5D;
        } else {
            multi = 3.0D;
        }
        double oX = player.getLocation().getX();
        double oY = player.getLocation().getY();
        double oZ = player.getLocation().getZ();
        // The velocity at the moment of the hit, scaled by multi; e.g. length 0.4 with multi 2.5
        // expects 1.0 block.
        double needed = player.getVelocity().length() * multi;
        // Entries are created before the early returns so the scheduled task below can read and
        // add to them.
        failed.putIfAbsent(player, settings[0x0]);
        counter.putIfAbsent(player, settings[0x0]);
        // Only hits on a player who is on the ground and not sprinting, blocking or sneaking are
        // sampled.
        if (!(player.isOnGround() && !player.isSprinting() && !player.isBlocking() && !player.isSneaking())) return;
        if (player.getGameMode().equals(GameMode.CREATIVE) || player.isInsideVehicle()) return;
        EntityType type = event.getDamager().getType();
        if (type.equals(EntityType.EGG) || type.equals(EntityType.SNOWBALL)) return;

        // Compare the horizontal distance actually travelled a few ticks after the hit
        Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
            private static int[] delaySettings = {0x1, 0xF};
            @Override
            public void run() {
                double newX = player.getLocation().getX();
                double newY = player.getLocation().getY();
                double newZ = player.getLocation().getZ();
                // Squaring and then taking the root gives the absolute difference, so actualV is
                // the plain horizontal distance moved over the three ticks.
                double diffZ = Math.sqrt(Math.pow(oZ - newZ, 2));
                double diffX = Math.sqrt(Math.pow(newX - oX, 2));
                double actualV = Math.sqrt(Math.pow(diffZ, 2) + Math.pow(diffX, 2));
                counter.put(player, counter.get(player) + delaySettings[0x0]);
                // A sample fails if the player rose or stayed level and moved at least 0.1 but no
                // more than needed, or ended no more than 0.05 above the start with at most needed
                // distance; e.g. oY 64.0, newY 64.02 and actualV 0.05 with needed 1.0 fails only
                // through the second branch.
                if (newY >= oY && actualV <= needed && actualV >= 0.1) {
                    failed.put(player, failed.get(player) + delaySettings[0x0]);
                } else if (newY <= (oY + 0.05) && actualV <= needed) {
                    failed.put(player, failed.get(player) + delaySettings[0x0]);
                }
                // Evaluation happens once 15 samples are counted, and checkFailed then zeroes both
                // counts, so each group of 15 hits is judged on its own.
                if (counter.get(player) >= delaySettings[0x1]) {
                    checkFailed(player);
                }
            }
        }, 3L);
    }

    /**
     * Puts true for the player into ClickerCommand.velocityCheckFinished when failures reach 13,
     * e.g. 13 of 15 samples; fewer leave that map untouched, and the counts are reset either way.
     */
    private void checkFailed(Player player) {
        if (failed.get(player) >= settings[0x1]) {
            ClickerCommand.velocityCheckFinished.put(player, settings[0x2] != 0);
        }
        resetStats(player);
    }
}
