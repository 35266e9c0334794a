package de.quavotro.anticlicker.main;

import de.quavotro.anticlicker.checks.KillAuraC;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class aiCommand implements CommandExecutor {
   Main plugin;

   public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
      KillAuraC killAura;
      Player player;
      if (command.getName().equalsIgnoreCase(strings[ints[0]])) {
         if (args.length == ints[1] && args[ints[0]].equalsIgnoreCase(strings[ints[2]])) {
            player = Bukkit.getPlayer(args[ints[2]]);
            if (sender.hasPermission(strings[ints[1]])) {
               killAura = new KillAuraC(this.plugin);
               killAura.analyze(player);
            } else {
               sender.sendMessage(strings[ints[3]]);
            }
         } else if (args.length == ints[3]
            && args[ints[0]].equalsIgnoreCase(strings[ints[4]])) {
            player = Bukkit.getPlayer(args[ints[2]]);
            if (sender.hasPermission(strings[ints[5]])) {
               killAura = new KillAuraC(this.plugin);
               killAura.addPattern(player, args[ints[1]]);
            } else {
               sender.sendMessage(strings[ints[6]]);
            }
         } else if (args.length == ints[2]
            && args[ints[0]].equalsIgnoreCase(strings[ints[7]])) {
            if (sender.hasPermission(strings[ints[8]])) {
               killAura = new KillAuraC(this.plugin);
               killAura.reloadFile();
            } else {
               sender.sendMessage(strings[ints[9]]);
            }
         } else if (sender.hasPermission(strings[ints[10]])) {
            sender.sendMessage(strings[ints[11]]);
            sender.sendMessage(strings[ints[12]]);
            sender.sendMessage(strings[ints[13]]);
         } else {
            sender.sendMessage(strings[ints[14]]);
         }
      }

      return ints[2] != 0;
   }

   public aiCommand(Main instance) {
      this.plugin = instance;
   }

   private static void initStrings() {
      strings = new String[ints[15]];
      strings[ints[0]] = decryptBlowfish("", "");
      strings[ints[2]] = decryptDes("", "");
      strings[ints[1]] = xorDecode("DRgVHyYAHwIdIB5YFAUg", "lvavE");
      strings[ints[3]] = xorDecode("w747CS4neTw/YTw2LHApMy89cDE3KzU5MiEwNz5g", "YXPAR");
      strings[ints[4]] = decryptBlowfish("", "");
      strings[ints[5]] = decryptBlowfish("", "");
      strings[ints[6]] = decryptDes("", "");
      strings[ints[7]] = decryptBlowfish("", "");
      strings[ints[8]] = decryptBlowfish("", "");
      strings[ints[9]] = decryptBlowfish("", "");
      strings[ints[10]] = decryptDes("", "");
      strings[ints[11]] = xorDecode("w41neBgMSjg5ChUPMiNZWRo9NgAAGG8=", "jQWye");
      strings[ints[12]] = decryptDes("", "");
      strings[ints[13]] = decryptBlowfish("", "");
      strings[ints[14]] = decryptDes("", "");
   }

   static {
      initInts();
      initStrings();
   }

   private static String decryptDes(String encoded, String key) {
      try {
         MessageDigest digest = MessageDigest.getInstance("MD5");
         byte[] keyBytes = digest.digest(key.getBytes(StandardCharsets.UTF_8));
         keyBytes = Arrays.copyOf(keyBytes, ints[8]);
         SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "DES");
         Cipher cipher = Cipher.getInstance("DES");
         cipher.init(ints[1], keySpec);
         byte[] data = Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8));
         data = cipher.doFinal(data);
         String result = new String(data, StandardCharsets.UTF_8);
         return result;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   private static void initInts() {
      ints = new int[16];
      ints[0] = ("  ".length() ^ (0x4E ^ 0x56)) & (4 ^ 0x44 ^ (0xC4 ^ 0x9E) ^ -" ".length());
      ints[1] = "  ".length();
      ints[2] = " ".length();
      ints[3] = "   ".length();
      ints[4] = 0x22 ^ 0x26;
      ints[5] = 0x47 ^ 0x42;
      ints[6] = 0x5E ^ 0x58;
      ints[7] = 164 + 103 - 237 + 166 ^ 83 + 83 - 44 + 73;
      ints[8] = 2 ^ 0xA;
      ints[9] = 0xC4 ^ 0xA5 ^ (0x44 ^ 0x2C);
      ints[10] = 0x52 ^ 0x58;
      ints[11] = 0x8D ^ 0x8B ^ (0xAD ^ 0xA0);
      ints[12] = 17 + 113 - -3 + 12 ^ 58 + 137 - 97 + 59;
      ints[13] = 0x1F ^ 0x2D ^ (3 ^ 0x3C);
      ints[14] = 0x2C ^ 0x22;
      ints[15] = 123 + 108 - 215 + 112 ^ 51 + 90 - 36 + 38;
   }

   private static boolean isLess(int first, int second) {
      return first < second;
   }

   private static String decryptBlowfish(String encoded, String key) {
      try {
         MessageDigest digest = MessageDigest.getInstance("MD5");
         byte[] keyBytes = digest.digest(key.getBytes(StandardCharsets.UTF_8));
         SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "Blowfish");
         Cipher cipher = Cipher.getInstance("Blowfish");
         cipher.init(ints[1], keySpec);
         byte[] data = Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8));
         data = cipher.doFinal(data);
         String result = new String(data, StandardCharsets.UTF_8);
         return result;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   private static String xorDecode(String encoded, String key) {
      encoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
      StringBuilder builder = new StringBuilder();
      char[] keyChars = key.toCharArray();
      int keyIndex = ints[0];
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int i = ints[0];

      while (isLess(i, length)) {
         char c = chars[i];
         builder.append((char)(c ^ keyChars[keyIndex % keyChars.length]));
         ++keyIndex;
         ++i;
         if ("  ".length() <= ((0x35 ^ 0x67) & ~(0x91 ^ 0xC3))) {
            return null;
         }
      }

      return String.valueOf(builder);
   }

   private static int[] ints;
   private static String[] strings;
}
