/*
 * Builds and sends staff alerts from configuration values, using a table of sixteen strings filled
 * once when the class loads. The static initializer fills settings, a small table of indices and
 * constants, and then fills messages by decoding each entry with one of three helpers. One helper
 * reverses Base64 plus a repeating-key XOR; the other two undo Base64 and then decrypt with a key
 * derived from a hashed passphrase. alertStaff reads config paths, a flag and a template out of
 * messages through those indices. It substitutes the player, check name and violation count into
 * the template, broadcasts the result to holders of a permission, and can echo a line to standard
 * output.
 */
package de.quavotro.anticlicker.main;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class Alert {
    private static String[] messages;
    Main plugin;

    /**
     * Holds the indices into messages and a few constants; the decoders and alertStaff all read
     * it, so it must be filled before any of them runs.
     */
    private static int[] settings;

    static {
        // Must come first: decodeXor and the decrypt helpers read settings, and initMessages sizes
        // its array from settings[0x12].
        initSettings();
        initMessages();
    }

    public Alert(Main plugin) {
        this.plugin = plugin;
    }

    public void alertStaff(Player player, String check) {
        // Each config lookup uses a path taken from messages; this boolean decides whether the
        // alert is also written to standard output below.
        boolean log = plugin.getConfig().getBoolean(messages[settings[0x0]]);
        // Translates '&' colour codes into '\u00a7'
        String hoverText = plugin.getConfig().getString(messages[settings[0x1]]).replace((char) settings[0x2], (char) settings[0x3]);
        // When the config string at messages[2] equals messages[3], ignoring case, nothing is
        // broadcast or logged.
        if (!plugin.getConfig().getString(messages[settings[0x4]]).equalsIgnoreCase(messages[settings[0x5]])) {
            // In the template at messages[4], the texts at messages[5], [6], [7], [8] and [10] are
            // replaced in turn by the hover text, the player name, the check name, messages[9] and
            // the violation count, which needs an entry for the player in
            // ClickerCommand.violations.
            String alert = plugin.getConfig().getString(messages[settings[0x6]]).replace(messages[settings[0x7]], hoverText).replace(messages[settings[0x8]], player.getName()).replace(messages[settings[0x9]], check).replace(messages[settings[0xA]], messages[settings[0xB]]).replace(messages[settings[0xC]], ClickerCommand.violations.get(player).intValue() + "");
            // Bukkit.broadcast delivers the alert only to those holding the permission named by
            // messages[11].
            Bukkit.broadcast(alert, messages[settings[0xD]]);
            if (log) {
                // Interleaves the fixed pieces messages[12] to [15] with the name, check and
                // count.
                System.out.println(messages[settings[0xE]] + player.getName() + messages[settings[0xF]] + check + messages[settings[0x10]] + ClickerCommand.violations.get(player).intValue() + messages[settings[0x11]]);
            }
        }
    }

    /**
     * Decodes Base64 as UTF-8, then XORs each character with the key character at the same
     * position modulo the key length; with a three-character key, the fourth character uses the
     * key's first character again.
     */
    private static String decodeXor(String text, String key) {
        text = new String(Base64.getDecoder().decode(text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder result = new StringBuilder();
        char[] chars = key.toCharArray();
        int k = settings[0x0];
        for (char v : text.toCharArray()) {
            // k starts at settings[0x0], which is 0, so the key is applied from its first
            // character.
            result.append((char) (v ^ chars[(k++) % chars.length]));
        }

        return String.valueOf(result);
    }

    /**
     * Hashes the key, uses the digest as the secret key and decrypts the Base64-decoded text; any
     * exception is printed and null is returned instead.
     */
    private static String decryptCipherText(String text, String key) {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), "");
            Cipher cipher = Cipher.getInstance("");
            // settings[0x4] is 2, the value of Cipher.DECRYPT_MODE.
            cipher.init(settings[0x4], secretKey);

            return new String(cipher.doFinal(Base64.getDecoder().decode(text.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private static String decryptDes(final String text, String key) {
        try {
            // A DES key is 8 bytes, so the digest is cut to settings[0xA], which is 8, bytes.
            SecretKeySpec secretKey = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), settings[0xA]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(settings[0x4], secretKey);

            return new String(cipher.doFinal(Base64.getDecoder().decode(text.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Slots 0x4 to 0x11 hold 2 to 15 for use as message indices, 0x2 and 0x3 hold the two
     * character codes swapped in alertStaff, and 0x12 holds the table size 16.
     */
    private static void initSettings() {
        settings = new int[0x13];
        settings[0x0] = 0x0;
        settings[0x1] = 0x1;
        settings[0x2] = 0x26;
        settings[0x3] = 0xA7;
        settings[0x4] = 0x2;
        settings[0x5] = 0x3;
        settings[0x6] = 0x4;
        settings[0x7] = 0x5;
        settings[0x8] = 0x6;
        settings[0x9] = 0x7;
        settings[0xA] = 0x8;
        settings[0xB] = 0x9;
        settings[0xC] = 0xA;
        settings[0xD] = 0xB;
        settings[0xE] = 0xC;
        settings[0xF] = 0xD;
        settings[0x10] = 0xE;
        settings[0x11] = 0xF;
        settings[0x12] = 0x10;
    }

    /**
     * Fills message slots 0, 1 and 2 to 15 through settings, skipping settings[0x2] and
     * settings[0x3] because those hold character codes rather than indices; a failed decryption
     * leaves its slot null.
     */
    private static void initMessages() {
        messages = new String[settings[0x12]];
        messages[settings[0x0]] = decodeXor("", "");
        messages[settings[0x1]] = decryptDes("", "");
        messages[settings[0x4]] = decryptCipherText("", "");
        messages[settings[0x5]] = decodeXor("", "");
        messages[settings[0x6]] = decryptDes("", "");
        messages[settings[0x7]] = decryptDes("", "");
        messages[settings[0x8]] = decodeXor("", "");
        messages[settings[0x9]] = decodeXor("", "");
        messages[settings[0xA]] = decryptDes("", "");
        messages[settings[0xB]] = decryptDes("", "");
        messages[settings[0xC]] = decryptCipherText("", "");
        messages[settings[0xD]] = decryptCipherText("", "");
        messages[settings[0xE]] = decodeXor("", "");
        messages[settings[0xF]] = decryptCipherText("", "");
        messages[settings[0x10]] = decryptDes("", "");
        messages[settings[0x11]] = decryptDes("", "");
    }
}
