/*
 * Stand-in for the Bukkit server (the org.bukkit.Server that a real server implements), written for this plugin's
 * tests and start command. It does the host's work: loads a plugin from its plugin.yml, keeps the console and the
 * online players, dispatches commands, broadcasts, and runs BukkitRunnables on a tick counter (20 ticks a second)
 * that its caller advances with tick().
 */
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private final File pluginsFolder;
    private final PluginManager pluginManager = new PluginManager(this);
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    /** A server whose plugins keep their data folders in the given folder. */
    public Server(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
    }

    public String getBukkitVersion() {
        return "1.20.4-R0.1-SNAPSHOT";
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** Loads the plugin whose plugin.yml the loader holds: its main class, its commands and its permissions. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("No plugin.yml found");
            }
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        entries(description, "commands").forEach((label, values) ->
                commands.put(label.toLowerCase(Locale.ROOT), new Command(label, String.valueOf(values.getOrDefault("usage", "")))));
        entries(description, "permissions").forEach((permission, values) ->
                permissionDefaults.put(permission.toLowerCase(Locale.ROOT), String.valueOf(values.getOrDefault("default", "op"))));
        plugin.init(this, name, new File(pluginsFolder, name), loader);
        return plugin;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> entries(Map<String, Object> description, String key) {
        Map<String, Map<String, Object>> entries = new LinkedHashMap<>();
        ((Map<String, Object>) description.getOrDefault(key, Map.of())).forEach((name, values) ->
                entries.put(name, values == null ? Map.of() : (Map<String, Object>) values));
        return entries;
    }

    public void enablePlugin(JavaPlugin plugin) {
        try {
            plugin.onEnable();
        } catch (Throwable t) {
            log("Error while enabling " + plugin.getName(), t);
        }
    }

    public void disablePlugin(JavaPlugin plugin) {
        try {
            plugin.onDisable();
        } catch (Throwable t) {
            log("Error while disabling " + plugin.getName(), t);
        }
        tasks.removeIf(task -> task.plugin == plugin);
    }

    public Command getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Whether a sender that is op, or not, has the permission by its default in plugin.yml (op when undeclared). */
    public boolean hasDefaultPermission(String permission, boolean op) {
        switch (permissionDefaults.getOrDefault(permission.toLowerCase(Locale.ROOT), "op")) {
            case "true":
                return true;
            case "false":
                return false;
            case "not op":
                return !op;
            default:
                return op;
        }
    }

    /** A player of that name joins: they are online until they quit, and PlayerJoinEvent is fired. */
    public Player join(String name) {
        Player player = new Player(this, name);
        players.put(name.toLowerCase(Locale.ROOT), player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(String name) {
        players.remove(name.toLowerCase(Locale.ROOT));
    }

    /** The online player of that name, or null. */
    public Player getPlayer(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Runs "label args..." as the sender: the command's executor gets it; when it returns false the sender gets the
     * command's usage. An unknown label and an exception in the executor are answered to the sender.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        Command command = getCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + commandLine.trim());
            return false;
        }
        try {
            if (!command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
                sender.sendMessage(command.getUsage());
            }
        } catch (Throwable t) {
            log("Exception while " + sender.getName() + " ran '" + commandLine + "'", t);
            sender.sendMessage("An internal error occurred while running this command.");
        }
        return true;
    }

    /** Sends the message to the console and to every online player who has the permission. */
    public void broadcast(String message, String permission) {
        List<CommandSender> recipients = new ArrayList<>();
        recipients.add(console);
        recipients.addAll(players.values());
        for (CommandSender recipient : recipients) {
            if (recipient.hasPermission(permission)) {
                recipient.sendMessage(message);
            }
        }
    }

    /** Runs the task first after delay ticks, then every period ticks, until it is cancelled. */
    public void schedule(JavaPlugin plugin, BukkitRunnable runnable, long delay, long period) {
        tasks.add(new Task(plugin, runnable, currentTick + Math.max(1, delay), Math.max(1, period)));
    }

    /** Advances the given number of ticks, running each task that falls due; a task's exception is logged. */
    public void tick(int count) {
        for (int n = 0; n < count; n++) {
            currentTick++;
            for (Task task : new ArrayList<>(tasks)) {
                if (!task.runnable.isCancelled() && task.nextRun <= currentTick) {
                    task.nextRun += task.period;
                    try {
                        task.runnable.run();
                    } catch (Throwable t) {
                        log("Task of " + task.plugin.getName() + " threw an exception", t);
                    }
                }
            }
            tasks.removeIf(task -> task.runnable.isCancelled());
        }
    }

    /** Logs a line on the console; a throwable is named there and its stack trace printed. */
    public void log(String message, Throwable thrown) {
        console.sendMessage(thrown == null ? message : message + ": " + thrown);
        if (thrown != null) {
            thrown.printStackTrace();
        }
    }

    /** Prints a line on the server's output, its colour codes left out. */
    public void print(String line) {
        System.out.println(line.replaceAll("§.", ""));
    }

    private static final class Task {
        final JavaPlugin plugin;
        final BukkitRunnable runnable;
        final long period;
        long nextRun;

        Task(JavaPlugin plugin, BukkitRunnable runnable, long nextRun, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
        }
    }
}
