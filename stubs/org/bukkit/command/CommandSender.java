/* Stand-in for Bukkit's CommandSender: whoever runs a command or is sent a message. */
package org.bukkit.command;

public interface CommandSender {

    String getName();

    boolean hasPermission(String permission);

    void sendMessage(String message);
}
