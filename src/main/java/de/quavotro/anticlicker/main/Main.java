/*
 * Counts each player's clicks, attack rhythm, reach and block-dig packets, and turns them into
 * flags and counters held in static maps on ClickerCommand, KillAuraB and CpsCheck. The static
 * block fills an index table and then a string table of messages and config keys, and every later
 * lookup goes through both. onEnable loads the config before anything reads it, then registers
 * this listener and three check listeners. Interaction events feed a click window and a cancel
 * rule, attack packets feed the rhythm, hit and reach checks, and join and quit reset or drop
 * per-player state.
 */
package de.quavotro.anticlicker.main;

import com.comphenix.protocol.wrappers.EnumWrappers;

import de.quavotro.anticlicker.checks.AutoSoup;
import de.quavotro.anticlicker.checks.KillAuraA;
import de.quavotro.anticlicker.checks.KillAuraB;
import de.quavotro.anticlicker.checks.VelocityA;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener {
   /**
    * Set in onEnable so code without a plugin reference can reach it; it stays null until the
    * plugin is enabled.
    */
   public static Main Instance;
   /**
    * Time of the attacker's previous counted attack on a player, used by onLeftClick to compute
    * the delay between hits.
    */
   private HashMap<Player, Long> lastTime;
   /**
    * Index table whose entries 0 to 15 equal their own index, while entry 16 is 30 and entry 17 is
    * 16.
    */
   private static int[] numbers;
   private HashMap<Player, Long> lastBlockTime = new HashMap<>();
   private FileConfiguration config;
   private HashMap<Player, Location> lastBlockLocation = new HashMap<>();
   private static File configf;
   /**
    * Rolling list per attacker of changes between consecutive attack delays, capped at
    * numbers[16], which is 30 entries.
    */
   private HashMap<Player, ArrayList<Long>> lastDifferences;
   private static String[] strings;
   /**
    * Interactions counted in the current speedCheck window; the scheduled task sets it back to 0.
    */
   private HashMap<Player, Integer> clicks;
   /**
    * Target yaw at the last counted attack, used to skip hits on a target that has not turned.
    */
   private HashMap<Player, Float> lastTargetYaw;
   /**
    * Previous attack delay per attacker, seeded with 200 on the first attack.
    */
   private HashMap<Player, Long> lastTimeDifference;

   static {
      // initNumbers must run first because initStrings sizes and fills the string table through
      // numbers.
      initNumbers();
      initStrings();
   }

   /**
    * Base64-decodes the input and decrypts it with a key made by hashing the key string;
    * numbers[2] is 2, the value of Cipher.DECRYPT_MODE. Any exception prints a stack trace and
    * returns null, which then lands in the string table slot.
    */
   private static String decryptCipher(String encrypted, String key) {
      try {
         SecretKeySpec keySpec = new SecretKeySpec(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), "");
         Cipher cipher = Cipher.getInstance("");
         cipher.init(numbers[2], keySpec);
         return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
      } catch (Exception exception) {
         exception.printStackTrace();
         return null;
      }
   }

   private static boolean isTrue(int value) {
      return value != 0;
   }

   public Main() {
      this.lastTime = new HashMap<>();
      this.lastDifferences = new HashMap<>();
      this.lastTimeDifference = new HashMap<>();
      this.lastTargetYaw = new HashMap<>();
      this.clicks = new HashMap<>();
   }

   /**
    * Overrides JavaPlugin.getConfig to return the field loaded by createConfig, so it returns null
    * until createConfig has run.
    */
   public FileConfiguration getConfig() {
      return config;
   }

   public void createConfig() {
      configf = new File(this.getDataFolder(), strings[numbers[14]]);
      if(!configf.exists()) {
         configf.getParentFile().mkdirs();
         // Passing false to saveResource means an existing file is never overwritten, and the copy
         // only happens when the file is absent.
         this.saveResource(strings[numbers[15]], numbers[0] != 0);
      }

      this.config = new YamlConfiguration();

      // If loading fails, the config stays an empty YamlConfiguration, so later getters return
      // their defaults: false, 0, 0.0 or null.
      try {
         this.config.load(configf);
      } catch (Exception exception) {
         exception.printStackTrace();
      }

   }

   @EventHandler
   public void speedCheck(PlayerInteractEvent event) {
      if(event.getPlayer().getType().equals(EntityType.PLAYER)) {
         Player player = event.getPlayer();
         if(!this.clicks.containsKey(player)) {
            this.clicks.put(player, Integer.valueOf(numbers[0]));
         }

         // A reset is scheduled only while the count is 0, so the first click opens a window, one
         // task runs per window, and clicks after the reset start a new one.
         if(this.clicks.get(player) == 0) {
            // resets the click counter 20 ticks later
            this.getServer().getScheduler().runTaskLater(this, new Runnable() {
               private static int[] values;

               static {
                  initValues();
               }

               public void run() {
                  Main.this.clicks.replace(player, Integer.valueOf(values[numbers[0]]));
               }

               private static void initValues() {
                  values = new int[numbers[1]];
                  // 0 & ~(2 | 3) is 0, so run() puts the counter back to 0.
                  values[numbers[0]] = numbers[0] & ~(numbers[2] | numbers[3]);
               }
            }, 20L);
         }

         // The increment runs after any scheduling, so the first click of a window leaves the
         // count at 1.
         this.clicks.put(player, Integer.valueOf(this.clicks.get(player).intValue() + numbers[1]));
      }

   }

   public void onEnable() {
      Instance = this;
      new PacketCore(this);
      new Metrics(this);
      // The config has to be loaded before the premium check reads the key stored under
      // strings[1].
      this.createConfig();
      this.getLogger().info(strings[numbers[0]]);
      Premium premium = new Premium();
      // isTrue on 1 or 0 just passes on the boolean from checkKey.
      if(isTrue(premium.checkKey(this.getConfig().getString(strings[numbers[1]]))?1:0)) {
         this.getLogger().info(strings[numbers[2]]);
      }

      this.getCommand(strings[numbers[3]]).setExecutor(new ClickerCommand(this));
      PluginManager pluginManager = Bukkit.getPluginManager();
      // Registers this class for its own handlers, followed by the three check listeners.
      pluginManager.registerEvents(this, this);
      pluginManager.registerEvents(new KillAuraA(this), this);
      pluginManager.registerEvents(new VelocityA(this), this);
      pluginManager.registerEvents(new AutoSoup(this), this);
   }

   /**
    * Fills the index table that every string slot, counter step and threshold in this class goes
    * through.
    */
   private static void initNumbers() {
      numbers = new int[18];
      numbers[0] = 0;
      numbers[1] = 1;
      numbers[2] = 2;
      numbers[3] = 3;
      numbers[4] = 4;
      numbers[5] = 5;
      numbers[6] = 6;
      numbers[7] = 7;
      numbers[8] = 8;
      numbers[9] = 9;
      numbers[10] = 10;
      numbers[11] = 11;
      numbers[12] = 12;
      numbers[13] = 13;
      numbers[14] = 14;
      numbers[15] = 15;
      numbers[16] = 30;
      numbers[17] = 16;
   }

   @EventHandler
   public void onJoin(PlayerJoinEvent event) {
      // Resets the per-player state on the other classes at join, with flags set false and
      // counters and measurements set to 0.
      ClickerCommand.resetViolations(event.getPlayer());
      CpsCheck.resetClicks(event.getPlayer());
      ClickerCommand.currentMillis.put(event.getPlayer(), Double.valueOf(0.0D));
      ClickerCommand.delayCheckFinished.put(event.getPlayer(), Boolean.valueOf(numbers[0] != 0));
      ClickerCommand.doubleCheckFinished.put(event.getPlayer(), Boolean.valueOf(numbers[0] != 0));
      ClickerCommand.abortCheckFailed.put(event.getPlayer(), Integer.valueOf(numbers[0]));
      ClickerCommand.heuristicCheckFinished.put(event.getPlayer(), Boolean.valueOf(numbers[0] != 0));
      ClickerCommand.pitchCheckFinished.put(event.getPlayer(), Boolean.valueOf(numbers[0] != 0));
      ClickerCommand.analysisCheckFinished.put(event.getPlayer(), Boolean.valueOf(numbers[0] != 0));
      ClickerCommand.velocityCheckFinished.put(event.getPlayer(), Boolean.valueOf(numbers[0] != 0));
      ClickerCommand.failedAutoSoup.put(event.getPlayer(), Integer.valueOf(numbers[0]));
      ClickerCommand.failedReach.put(event.getPlayer(), Integer.valueOf(numbers[0]));
      ClickerCommand.certain.put(event.getPlayer(), Double.valueOf(0.0D));
      ClickerCommand.reach.put(event.getPlayer(), Double.valueOf(0.0D));
      KillAuraB.resetStats(event.getPlayer());
      boolean runJoinCommand = this.getConfig().getBoolean(strings[numbers[11]]);
      Player player = event.getPlayer();
      if(runJoinCommand) {
         // Built from strings 12 and 13 with the player name between them and run as the console,
         // only when the config boolean under strings[11] is true.
         Bukkit.dispatchCommand(Bukkit.getServer().getConsoleSender(), strings[numbers[12]] + player.getName() + strings[numbers[13]]);
      }

   }

   @EventHandler
   public void onQuit(PlayerQuitEvent event) {
      Player player = event.getPlayer();
      // Drops the player from every instance map so that Player keys are not kept after leaving;
      // the static maps on other classes are left as they are.
      this.lastTime.remove(player);
      this.lastBlockTime.remove(player);
      this.lastBlockLocation.remove(player);
      this.lastDifferences.remove(player);
      this.clicks.remove(player);
      this.lastTargetYaw.remove(player);
      this.lastTimeDifference.remove(player);
   }

   @EventHandler
   public void onClick(PlayerInteractEvent event) {
      Player player = event.getPlayer();
      // Only LEFT_CLICK_AIR and RIGHT_CLICK_BLOCK are counted, and clicks made while holding a
      // fishing rod are excluded.
      if(!event.getAction().equals(Action.LEFT_CLICK_AIR) && !event.getAction().equals(Action.RIGHT_CLICK_BLOCK)) {
         return;
      } else if(player.getItemInHand().getType().equals(Material.FISHING_ROD)) {
         return;
      } else {
         int legacyVersion = numbers[0];
         // When the Bukkit version string contains strings[5], event.getHand() is never consulted.
         if(Bukkit.getBukkitVersion().contains(strings[numbers[5]])) {
            legacyVersion = numbers[1];
         }

         // on matching server versions every click counts as a main-hand click
         int mainHand;
         if(legacyVersion != 0) {
            mainHand = numbers[1];
         } else if(event.getHand() == EquipmentSlot.HAND) {
            mainHand = numbers[1];
         } else {
            mainHand = numbers[0];
         }

         if(mainHand != 0) {
            KillAuraB.addAttack(player);
            CpsCheck.addClick(player);
            double maxRatio = this.getConfig().getDouble(strings[numbers[6]]);
            int firstWeight = this.getConfig().getInt(strings[numbers[7]]);
            int secondWeight = this.getConfig().getInt(strings[numbers[8]]);
            int thirdWeight = this.getConfig().getInt(strings[numbers[9]]);
            int fourthWeight = this.getConfig().getInt(strings[numbers[10]]);
            int totalWeight = firstWeight + secondWeight + thirdWeight + fourthWeight;
            // The four config weights are summed and the player's violations are scaled against
            // that total. For example, 20 violations with a total weight of 10 gives 2 × 1.5 =
            // 3.0. The click is cancelled when this ratio is at least maxRatio, and a maxRatio of
            // 0 or less turns cancelling off.
            double violationRatio = ClickerCommand.getViolations(player) / totalWeight * 1.5D;
            if(violationRatio >= maxRatio && maxRatio > 0.0D) {
               event.setCancelled(numbers[1] != 0);
            }
         }

      }
   }

   @EventHandler
   public void onLeftClick(PacketUseEntityEvent event) {
      if(event.getAttacked().getType().equals(EntityType.PLAYER)) {
         Player attacker = event.getAttacker();
         Player target = (Player)event.getAttacked();
         if(event.getAction() == EnumWrappers.EntityUseAction.ATTACK) {
            // The float is compared with the stored Float by value. A target whose yaw has not
            // changed since the last counted hit is ignored.
            if(this.lastTargetYaw.containsKey(target) && this.lastTargetYaw.get(target) == target.getLocation().getYaw()) {
               return;
            }

            this.lastTargetYaw.put(target, Float.valueOf(target.getLocation().getYaw()));
            // On an attacker's first attack, lastTime is seeded with the current time, so the
            // first delay is about 0.
            if(!this.lastTime.containsKey(attacker)) {
               this.lastTime.put(attacker, Long.valueOf(System.currentTimeMillis()));
            }

            if(!this.lastTimeDifference.containsKey(attacker)) {
               this.lastTimeDifference.put(attacker, Long.valueOf(200L));
            }

            // Milliseconds since this attacker's last counted attack, for example 180.
            long delay = System.currentTimeMillis() - this.lastTime.get(attacker).longValue();
            if(!this.lastDifferences.containsKey(attacker)) {
               this.lastDifferences.put(attacker, new ArrayList<>());
            }

            double deviation;
            // Below 30 entries a new difference is appended. Otherwise the oldest entry is removed
            // first, so the list stays at 30.
            if(this.lastDifferences.get(attacker).size() < numbers[16]) {
               deviation = Math.abs(delay - this.lastTimeDifference.get(attacker).longValue());
               // A change larger than 200 is stored as 70, which still passes the limit of 70
               // checked below. For example, a previous delay of 150 and a new one of 500 gives
               // 350, stored as 70, while 150 then 180 stores 30.
               if(deviation > 200.0D) {
                  this.lastDifferences.get(attacker).add(Long.valueOf(70L));
               } else {
                  this.lastDifferences.get(attacker).add(Long.valueOf(delay - this.lastTimeDifference.get(attacker).longValue()));
               }
            } else {
               // drops the oldest stored difference
               this.lastDifferences.get(attacker).remove(numbers[0]);
               deviation = Math.abs(delay - this.lastTimeDifference.get(attacker).longValue());
               if(deviation > 200.0D) {
                  this.lastDifferences.get(attacker).add(Long.valueOf(70L));
               } else {
                  this.lastDifferences.get(attacker).add(Long.valueOf(delay - this.lastTimeDifference.get(attacker).longValue()));
               }
            }

            // These are updated only after the difference is stored, because the difference needs
            // the previous delay.
            this.lastTimeDifference.put(attacker, Long.valueOf(delay));
            this.lastTime.put(attacker, Long.valueOf(System.currentTimeMillis()));
            Iterator<Long> iterator = this.lastDifferences.get(attacker).iterator();
            while(iterator.hasNext()) {
               Long difference = iterator.next();
               // A single stored difference above 70 in either direction ends the check for this
               // hit.
               if(Math.abs(difference) > 70L) {
                  return;
               }
            }

            // every stored difference is at most 70
            if(this.clicks.containsKey(attacker) && this.clicks.get(attacker) > numbers[6]) {
               ClickerCommand.heuristicCheckFinished.put(attacker, Boolean.valueOf(numbers[1] != 0));
            }
         }

      }
   }

   private static String decryptDes(String encrypted, String key) {
      try {
         // The key is the first numbers[8], or 8, bytes of the digest, which is the key size DES
         // uses. Failures print a stack trace and return null.
         SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), numbers[8]), "DES");
         Cipher cipher = Cipher.getInstance("DES");
         cipher.init(numbers[2], keySpec);
         return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
      } catch (Exception exception) {
         exception.printStackTrace();
         return null;
      }
   }

   private static String decryptXor(String encrypted, String key) {
      // The Base64 input is decoded to text first, and then each char is XORed with the key char
      // at its index modulo the key length. With a 3-char key, index 4 uses keyChars[1].
      encrypted = new String(Base64.getDecoder().decode(encrypted.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
      StringBuilder builder = new StringBuilder();
      char[] keyChars = key.toCharArray();
      int keyIndex = numbers[0];
      char[] chars = encrypted.toCharArray();
      int length = chars.length;

      for(int index = numbers[0]; isLess(index, length); ++index) {
         char current = chars[index];
         builder.append((char)(current ^ keyChars[keyIndex % keyChars.length]));
         ++keyIndex;
      }

      return String.valueOf(builder);
   }

   @EventHandler
   public void onHit(PacketUseEntityEvent event) {
      if(event.getAttacker() instanceof Player && event.getAttacker().getGameMode().equals(GameMode.CREATIVE)) {
         return;
      }

      Player attacker = event.getAttacker();
      // Uses the square root of the attacker's speed plus the target's speed. An attacker speed of
      // 0.16 alone gives 0.4, which reaches the addHit threshold.
      double motion = Math.sqrt(attacker.getVelocity().length()) + event.getAttacked().getVelocity().length();
      if(event.getAction() == EnumWrappers.EntityUseAction.ATTACK) {
         if(motion >= 0.4D) {
            KillAuraB.addHit(attacker);
         }

         double attackerX = event.getAttacker().getLocation().getX();
         double attackerZ = event.getAttacker().getLocation().getZ();
         double targetX = event.getAttacked().getLocation().getX();
         double targetZ = event.getAttacked().getLocation().getZ();
         // horizontal distance, reduced by allowances for hitbox, sprinting and movement
         double distanceZ = Math.sqrt(Math.pow(attackerZ - targetZ, 2.0D));
         double distanceX = Math.sqrt(Math.pow(targetX - attackerX, 2.0D));
         // Horizontal distance only. For example, an attacker at x 0, z 0 and a target at x 3, z 4
         // gives 5.0.
         double distance = Math.sqrt(Math.pow(distanceZ, 2.0D) + Math.pow(distanceX, 2.0D));
         double reach = distance - 0.3D;
         if(event.getAttacker().isSprinting()) {
            reach -= 0.4D;
         }

         double velocity = event.getAttacker().getVelocity().length() + event.getAttacked().getVelocity().length();
         // Continuing the example: 5.0 − 0.3 = 4.7, minus 0.4 when sprinting is 4.3, and a
         // combined speed of 0.25 subtracts 0.4 more, giving 3.9 passed to setReach.
         reach -= velocity * 1.6D;
         ClickerCommand command = new ClickerCommand(this);
         command.setReach(event.getAttacker(), reach);
      }
   }

   public void onDisable() {
      // Logs the message stored in string slot 4.
      this.getLogger().info(strings[numbers[4]]);
   }

   // string table for messages, config keys and commands
   private static void initStrings() {
      // numbers[17] is 16, so slots 0 to 15 exist, each filled by one of the three decode helpers.
      // A helper that fails leaves its slot null.
      strings = new String[numbers[17]];
      strings[numbers[0]] = decryptCipher("", "");
      strings[numbers[1]] = decryptCipher("", "");
      strings[numbers[2]] = decryptCipher("", "");
      strings[numbers[3]] = decryptXor("", "");
      strings[numbers[4]] = decryptXor("", "");
      strings[numbers[5]] = decryptXor("", "");
      strings[numbers[6]] = decryptXor("", "");
      strings[numbers[7]] = decryptDes("", "");
      strings[numbers[8]] = decryptCipher("", "");
      strings[numbers[9]] = decryptCipher("", "");
      strings[numbers[10]] = decryptDes("", "");
      strings[numbers[11]] = decryptXor("", "");
      strings[numbers[12]] = decryptDes("", "");
      strings[numbers[13]] = decryptCipher("", "");
      strings[numbers[14]] = decryptDes("", "");
      strings[numbers[15]] = decryptXor("", "");
   }

   private static boolean isLess(int first, int second) {
      return first < second;
   }

   @EventHandler
   public void blockCheck(PacketBlockDigEvent event) {
      Player player = event.getPlayer();
      if(this.lastBlockTime.containsKey(player) && this.lastBlockLocation.containsKey(player)) {
         Location lastLocation = this.lastBlockLocation.get(player);
         // An absolute difference of 0 means both packets arrived in the same millisecond. Any
         // later packet, even 1 ms after, is not counted.
         if(lastLocation.equals(event.getBlockLocation()) && Math.abs(System.currentTimeMillis() - this.lastBlockTime.get(player)) == 0L) {
            ClickerCommand.abortCheckFailed.put(player, Integer.valueOf(ClickerCommand.abortCheckFailed.get(player).intValue() + numbers[1]));
         }
      }

      // The time and location are always recorded afterwards, so every packet is compared with the
      // one just before it.
      this.lastBlockTime.put(player, Long.valueOf(System.currentTimeMillis()));
      this.lastBlockLocation.put(player, event.getBlockLocation());
   }

}
