/*
 * Stand-in for bStats' Metrics class, which a released build would bundle: the bStats server can't be reached
 * from here and the served bStats versions need a service id that this code doesn't have. It sends nothing.
 */
package de.quavotro.anticlicker;

import org.bukkit.plugin.java.JavaPlugin;

public class Metrics {

    public Metrics(JavaPlugin plugin) {
    }
}
