/* Stand-in for Bukkit's console sender: has every permission, prints what it is sent and keeps it. */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;

public class ConsoleCommandSender implements CommandSender {

    private final Server server;
    private final List<String> messages = new ArrayList<>();

    public ConsoleCommandSender(Server server) {
        this.server = server;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.print(message);
    }

    /** Every line the console was sent or logged, oldest first. */
    public List<String> getMessages() {
        return messages;
    }
}
