/* Stand-in for Bukkit's BukkitRunnable: a task that the server's scheduler runs on ticks until it is cancelled. */
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {

    private boolean cancelled;

    /** Runs first after delay ticks, then every period ticks (20 ticks a second). */
    public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
        Bukkit.getServer().schedule(plugin, this, delay, period);
    }

    /** Stops the later runs; a run in progress goes on to its end. */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
