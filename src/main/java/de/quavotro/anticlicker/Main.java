/*
 * Plugin entry point: on enable it sets the command executor, loads config.yml into its own field
 * that getConfig returns, and listens for clicks and joins. Joins reset the player's entries in
 * the shared static maps and may start a watch through the console; clicks feed CpsCheck and are
 * cancelled once the violation level reaches the cancel certainty.
 */
package de.quavotro.anticlicker;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener {


    private FileConfiguration config;
    private static File configf;

    @Override
    public void onEnable() {

        new Metrics(this);

        getLogger().info("AntiClicker by PluginAuthor has been enabled.");
        // The executor reads config only when a command runs, so it may be set before createConfig
        // loads the file.
        getCommand("anticlicker").setExecutor(new ClickerCommand(this));

        createConfig();

        PluginManager pluginManager = Bukkit.getPluginManager();
        // Listeners are registered after the config is loaded, since onClick and onJoin read it.
        pluginManager.registerEvents(this, this);

    }

    @Override
    public void onDisable() {

        getLogger().info("AntiClicker by PluginAuthor has been disabled.");

    }

    @EventHandler
    public void onClick(PlayerInteractEvent e) {
        Player player = e.getPlayer();

        // Only left clicks into air and right clicks on blocks are counted.
        if (!e.getAction().equals(Action.LEFT_CLICK_AIR) && !e.getAction().equals(Action.RIGHT_CLICK_BLOCK)) return;
        if (player.getItemInHand().getType().equals(Material.FISHING_ROD)) return;

        boolean mc18 = Bukkit.getBukkitVersion().contains("1.8");
        boolean mainHand;

        // 1.8 has no off hand, so every click counts there
        if(mc18) {
            mainHand = true;
        } else {
            mainHand = e.getHand() == EquipmentSlot.HAND;
        }
        if(mainHand) {

            CpsCheck.addClick(player);

            double cancelcertain = getConfig().getDouble("cancel-certainty");

            int weightone = getConfig().getInt("weight-one");
            int weighttwo = getConfig().getInt("weight-two");
            int weightthree = getConfig().getInt("weight-three");
            int weightfour = getConfig().getInt("weight-four");

            int maxVL = (weightone + weighttwo + weightthree + weightfour);
            // A separate scale, twice the level over the sum of the first four weights, e.g. sum
            // 14 and level 7 give 1.0, where autoBan would give about 0.38.
            double certain = ClickerCommand.getViolations(player) / maxVL * 2;
            if (certain >= cancelcertain && cancelcertain > 0) {
                e.setCancelled(true);
            }
        }
    }


    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        ClickerCommand.resetViolations(e.getPlayer());
        CpsCheck.resetClicks(e.getPlayer());
        ClickerCommand.currentMillis.put(e.getPlayer(), 0d);
        ClickerCommand.delayCheckFinished.put(e.getPlayer(), false);
        ClickerCommand.doubleCheckFinished.put(e.getPlayer(), false);

        ClickerCommand.certain.put(e.getPlayer(), 0d);

        boolean autoenable = getConfig().getBoolean("auto-enable");
        Player player = e.getPlayer();
        // Starts a 3-hour watch with 11-second windows from the console, which holds every
        // permission.
        if (autoenable) Bukkit.dispatchCommand(Bukkit.getServer().getConsoleSender(), "anticlicker " + player.getName() + " 3 h 11");


    }


    /**
     * Returns the config loaded by createConfig rather than the one JavaPlugin manages, so it is
     * null until createConfig runs.
     */
    public FileConfiguration getConfig() {
        return config;
    }


    public void createConfig() {
        configf = new File(getDataFolder(), "config.yml");
        if (!configf.exists()) {
            configf.getParentFile().mkdirs();
            // Copies the bundled default only when no file exists, so edits are kept.
            saveResource("config.yml", false);
        }
        config = new YamlConfiguration();
        try {
            config.load(configf);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
