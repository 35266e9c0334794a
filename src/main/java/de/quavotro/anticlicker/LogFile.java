package de.quavotro.anticlicker;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.bukkit.entity.Player;

public class LogFile {

    private Main plugin;

    public LogFile(Main plugin) {
        this.plugin = plugin;
    }

    // Each player has one log file in the data folder, and every line is appended to it.
    public void write(Player player, String content) {
        File folder = plugin.getDataFolder();
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder, player.getName() + ".log");
        try (PrintWriter printWriter = new PrintWriter(new FileWriter(file, true))) {
            printWriter.println(content);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
