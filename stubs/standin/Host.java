/*
 * The host part of the stand-in server (no Minecraft server runs here): loads and enables the plugin jars named on
 * the command line with their data folders in ./plugins, ticks in real time (50 ms a tick) and reads console lines
 * from standard input:
 *   join <name> | quit <name> | op <name>
 *   click <name> <clicks per second> <seconds>   the player left-clicks air with the main hand, spread over the ticks
 *   as <name> <command line>                      the player runs that command
 *   stop (or the end of input)                    disables the plugins and exits
 * Any other line is run as a console command.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.java.JavaPlugin;

public final class Host {

    private final Server server = new Server(new File("plugins"));
    private final List<Clicker> clickers = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        new Host().run(args);
    }

    private void run(String[] jars) throws Exception {
        Bukkit.setServer(server);
        List<JavaPlugin> plugins = new ArrayList<>();
        for (String jar : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[] {new File(jar).toURI().toURL()}, Host.class.getClassLoader());
            JavaPlugin plugin = server.loadPlugin(loader);
            server.enablePlugin(plugin);
            plugins.add(plugin);
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line.trim());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.nanoTime();
        while (true) {
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                if (line.equals("stop")) {
                    plugins.forEach(server::disablePlugin);
                    return;
                }
                try {
                    handle(line);
                } catch (RuntimeException e) {
                    server.print("Could not run '" + line + "': " + e.getMessage());
                }
            }
            clickers.removeIf(Clicker::tick);
            server.tick(1);
            nextTick += 50_000_000L;
            long wait = nextTick - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            }
        }
    }

    private void handle(String line) {
        if (line.isEmpty()) {
            return;
        }
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "join" -> server.join(words[1]);
            case "quit" -> server.quit(words[1]);
            case "op" -> online(words[1]).setOp(true);
            case "click" -> {
                String[] values = words[2].split("\\s+");
                clickers.add(new Clicker(online(words[1]), Integer.parseInt(values[0]), Integer.parseInt(values[1]) * 20));
            }
            case "as" -> server.dispatchCommand(online(words[1]), words[2]);
            default -> server.dispatchCommand(server.getConsoleSender(), line);
        }
    }

    private Player online(String name) {
        Player player = server.getPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    /** A player's clicks at a rate, spread over the ticks so that each second holds that many. */
    private final class Clicker {
        private final Player player;
        private final int perSecond;
        private final int ticks;
        private int done;

        Clicker(Player player, int perSecond, int ticks) {
            this.player = player;
            this.perSecond = perSecond;
            this.ticks = ticks;
        }

        /** Clicks for this tick; true once the time is over or the player is gone. */
        boolean tick() {
            int clicks = perSecond * (done + 1) / 20 - perSecond * done / 20;
            for (int n = 0; n < clicks && player.isOnline(); n++) {
                server.getPluginManager().callEvent(new PlayerInteractEvent(player, Action.LEFT_CLICK_AIR, EquipmentSlot.HAND));
            }
            return ++done >= ticks || !player.isOnline();
        }
    }
}
