/*
 * Appends text lines to a per-player file inside the plugin's data folder. A static initializer
 * fills an int table and then a string table, in that order, because the string decoders read
 * their indices and loop steps from the int table. Each call to write creates any missing folders
 * and the player's file, builds paths from entries of the string table, opens the file in append
 * mode and writes one line.
 */
package de.quavotro.anticlicker.main;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.entity.Player;

public class LogFile
{
    /**
     * Index table read across the class; entries 1, 2 and 3 hold 1, 2 and 3, taken from string
     * lengths.
     */
    private static int[] intConstants;
    /**
     * Three entries decoded once at class load: index 0 names the folder write creates, index 1
     * the folder the log file is placed in, index 2 the suffix added to the player's name.
     */
    private static String[] strings;
    private Main plugin;
    /**
     * Replaced on every write call with the current player's file.
     */
    private File file;
    
    public LogFile(final Main plugin) {
        this.plugin = plugin;
    }
    
    public void write(final Player player, final String content) {
        final File folder = this.plugin.getDataFolder();
        if (!folder.exists()) {
            // mkdir creates only the data folder itself, not missing parents.
            folder.mkdir();
        }
        final File file = new File(this.plugin.getDataFolder() + File.separator + LogFile.strings[LogFile.intConstants[0]]);
        if (!file.exists()) {
            // mkdirs also creates any missing parent folders.
            file.mkdirs();
        }
        this.file = new File(this.plugin.getDataFolder() + File.separator + LogFile.strings[LogFile.intConstants[1]], player.getName() + LogFile.strings[LogFile.intConstants[2]]);
        if (!this.file.exists()) {
            try {
                // A failure here is only printed; the method goes on and the FileWriter below may
                // create the file or fail in turn.
                this.file.createNewFile();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileWriter fw = null;
        try {
            // intConstants[1] is 1, so the flag is true and the file is opened for appending,
            // keeping earlier lines; if opening fails nothing is written.
            fw = new FileWriter(this.file, LogFile.intConstants[1] != 0);
        }
        catch (IOException e) {
            e.printStackTrace();
            return;
        }
        final PrintWriter printWriter = new PrintWriter(fw);
        printWriter.println(content);
        printWriter.flush();
        // Closing the PrintWriter also closes the FileWriter, so no handle stays open between
        // calls.
        printWriter.close();
    }
    
    private static void initIntConstants() {
        LogFile.intConstants = new int[5];
        LogFile.intConstants[0] = ((0x2C ^ 0x69) & ~(0x10 ^ 0x55));
        LogFile.intConstants[1] = " ".length();
        LogFile.intConstants[2] = "  ".length();
        LogFile.intConstants[3] = "   ".length();
        LogFile.intConstants[4] = (0x8B ^ 0x83);
    }
    
    private static boolean isLessThan(final int a, final int b) {
        return a < b;
    }
    
    static {
        // Must run first, since initStrings and both decoders index through intConstants.
        initIntConstants();
        initStrings();
    }
    
    // Base64-decodes the input and XORs it with the repeating key
    private static String decodeXorString(String s, final String key) {
        s = new String(Base64.getDecoder().decode(s.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        final StringBuilder sb = new StringBuilder();
        final char[] keyChars = key.toCharArray();
        int i = LogFile.intConstants[0];
        final char[] chars = s.toCharArray();
        // The key position i wraps with the modulo, e.g. a three-char key applies positions 0, 1,
        // 2, 0, 1 to a five-char input.
        for (int length = chars.length, j = LogFile.intConstants[0]; isLessThan(j, length); ++j) {
            final char c = chars[j];
            sb.append((char)(c ^ keyChars[i % keyChars.length]));
            i += LogFile.intConstants[1];
        }
        return String.valueOf(sb);
    }
    
    // Decrypts Base64 DES data with a key taken from the digest of the given key
    private static String decryptDes(String s, final String key) {
        try {
            final byte[] data = s.getBytes(StandardCharsets.UTF_8);
            final MessageDigest digestInstance = MessageDigest.getInstance("");
            final byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
            final byte[] digest = digestInstance.digest(keyBytes);
            // Only the first intConstants[4] bytes of the digest are kept as key material.
            final byte[] keyData = Arrays.copyOf(digest, LogFile.intConstants[4]);
            final SecretKeySpec secretKey = new SecretKeySpec(keyData, "DES");
            final Cipher cipher = Cipher.getInstance("DES");
            // intConstants[2] is 2, the value of Cipher.DECRYPT_MODE.
            cipher.init(LogFile.intConstants[2], secretKey);
            final byte[] decrypted = cipher.doFinal(Base64.getDecoder().decode(data));
            return new String(decrypted, StandardCharsets.UTF_8);
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any failure is printed and yields null, which is then stored in the strings table.
            return null;
        }
    }
    
    /**
     * Builds a three-entry table (intConstants[3] is 3): index 0 from the XOR decoder, indices 1
     * and 2 from the DES decoder.
     */
    private static void initStrings() {
        (LogFile.strings = new String[LogFile.intConstants[3]])[LogFile.intConstants[0]] = decodeXorString("", "");
        LogFile.strings[LogFile.intConstants[1]] = decryptDes("", "");
        LogFile.strings[LogFile.intConstants[2]] = decryptDes("", "");
    }
}
