package de.quavotro.anticlicker;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.java.JavaPlugin;

/** The plugin loaded in the stand-in server as the server loads it: from plugin.yml, with its command and listener. */
final class ServerFixture {

    /** Every check off, no decay, alert or ban: a test turns on what it looks at. */
    static final String[] NO_CHECKS = {"enable-one: false", "enable-two: false", "enable-three: false",
            "enable-four: false", "enable-five: false", "enable-six: false", "decrease: 0",
            "alert-certainty: 0", "ban-certainty: 0"};

    /** One second over max-cps 16 in a batch of 11: fails MaxCPS alone, adding its weight 2. */
    static final int[] OVER_MAX = {17, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    final Server server;
    final JavaPlugin plugin;

    /** Starts a server on the folder; each "key: value" replaces that key's line of the bundled config.yml first. */
    ServerFixture(Path folder, String... config) throws Exception {
        if (config.length > 0) {
            String text = bundledConfig();
            for (String line : config) {
                String key = line.substring(0, line.indexOf(':'));
                text = text.replaceFirst("(?m)^" + key + ":.*$", Matcher.quoteReplacement(line));
                if (!text.contains(line)) {
                    throw new IllegalArgumentException("config.yml has no " + key);
                }
            }
            Files.createDirectories(folder.resolve("AntiClicker"));
            Files.writeString(folder.resolve("AntiClicker/config.yml"), text);
        }
        server = new Server(folder.toFile());
        Bukkit.setServer(server);
        plugin = server.loadPlugin(Main.class.getClassLoader());
        server.enablePlugin(plugin);
    }

    static String bundledConfig() throws IOException {
        try (InputStream in = Main.class.getClassLoader().getResourceAsStream("config.yml")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String[] only(String... config) {
        return Stream.concat(Stream.of(NO_CHECKS), Stream.of(config)).toArray(String[]::new);
    }

    List<String> console() {
        return server.getConsoleSender().getMessages();
    }

    void run(String commandLine) {
        server.dispatchCommand(server.getConsoleSender(), commandLine);
    }

    Player join(String name) {
        return server.join(name);
    }

    void tick(int ticks) {
        server.tick(ticks);
    }

    PlayerInteractEvent click(Player player, Action action, EquipmentSlot hand) {
        PlayerInteractEvent event = new PlayerInteractEvent(player, action, hand);
        server.getPluginManager().callEvent(event);
        return event;
    }

    /** The player left-clicks air that many times a second, spread over each second's 20 ticks. */
    void seconds(Player player, int... clicksPerSecond) {
        for (int clicks : clicksPerSecond) {
            for (int tick = 0; tick < 20; tick++) {
                for (int n = clicks * tick / 20; n < clicks * (tick + 1) / 20; n++) {
                    click(player, Action.LEFT_CLICK_AIR, EquipmentSlot.HAND);
                }
                tick(1);
            }
        }
    }

    /** Checks the player for one batch of these seconds, as the console does, and gives the violations after it. */
    double batch(Player player, int... clicksPerSecond) {
        run("anticlicker " + player.getName() + " 1 s " + clicksPerSecond.length);
        tick(clicksPerSecond.length * 20 + 100);
        seconds(player, clicksPerSecond);
        return ClickerCommand.getViolations(player);
    }
}
