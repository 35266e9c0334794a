/* Stand-in for Bukkit's Material: the item types this plugin and its stand-in server name. */
package org.bukkit;

public enum Material {
    AIR,
    FISHING_ROD
}
