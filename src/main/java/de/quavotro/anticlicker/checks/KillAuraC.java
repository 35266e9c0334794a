/*
 * Builds, for each attacking player, a 100×100 histogram of hits indexed by aim angle (in
 * hundredths of a radian) and absolute pitch. It then compares the cells hit often enough against
 * a reference map of labelled cells read from a YAML file. onHit fills the histogram from attack
 * packets. analyze or addPattern zero it and start a repeating task that waits for 50 recorded
 * hits, then either classifies them in knn or broadcasts the busy cells. The histograms and hit
 * counters live in static maps keyed by player, while the instance field samples points at
 * whichever player's array is being worked on. The first analyze call loads the reference map one
 * coordinate pair per tick, and only then starts collecting.
 */
package de.quavotro.anticlicker.checks;

import com.comphenix.protocol.wrappers.EnumWrappers;

import de.quavotro.anticlicker.main.Main;
import de.quavotro.anticlicker.main.PacketUseEntityEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class KillAuraC implements Listener {

	/**
	 * Number of hits a player must reach before the waiting task classifies or prints the
	 * histogram.
	 */
	final int SAMPLESIZE = 50;
	/**
	 * A histogram cell takes part in classification or pattern output only once it holds at least
	 * INSPECT hits.
	 */
	final int INSPECT = 2, COLLECT = 2;

	FileConfiguration data;
	File file;
	File folder = Main.Instance.getDataFolder();
	/**
	 * map holds the reference labels: 1 for a legit cell, 2 for a cheating cell and 0 elsewhere.
	 * legit and cheating count one cell's neighbours, while the *all totals and failed span a
	 * whole knn run.
	 */
	int legitall, cheatingall, failed, cheating, legit, map[][] = new int[100][100], samples[][] = new int[100][100];
	boolean mapLoaded;
	Main plugin;
	public KillAuraC(Main plugin) {
		this.plugin = plugin;
	}

	/**
	 * Per-player histograms and hit counters are static, so every instance shares them. samplesize
	 * is reset to 0 when a run starts and when it finishes.
	 */
	public static HashMap<Player, int[][]> redirect = new HashMap<>();
	public static HashMap<Player, Integer> samplesize = new HashMap<>();

	@EventHandler
	public void onHit(PacketUseEntityEvent event) {
		final Player damager = event.getAttacker();
		final Entity damaged  = event.getAttacked();

		// Square root of the attacker's speed plus the target's speed. For example, 0.09 gives
		// 0.3, and with a target at 0.1 the sum reaches the 0.4 threshold.
		double speedDifference = Math.sqrt(damager.getVelocity().length()) + damaged.getVelocity().length();

		if(speedDifference >= 0.4) {
			if (event.getAction() == EnumWrappers.EntityUseAction.ATTACK) {
				if (damager.isOnGround()) {
					if (damaged.isOnGround()) {
						int pitch = (int) Math.abs(damager.getLocation().getPitch());
						Vector vCoord = damager.getLocation().toVector();
						Vector pCoord = damaged.getLocation().toVector();
						// Angle in radians between the attacker's view direction and the line to
						// the target; subtract changes pCoord in place.
						double angle = (pCoord.subtract(vCoord).angle(damager.getLocation().getDirection()));
						if(angle > 0.8)
							return;
						// Because angle is at most 0.8 here, the row index is at most 80, and the
						// absolute pitch is at most 90, so both fit the 100-wide array. For
						// example, 0.253 rad and pitch -37.6 land in cell [25][37].
						int angle2 = (int) (angle * (100));

						if(redirect.containsKey(damager)) {
							samples = redirect.get(damager);
						} else {
							samples = new int[100][100];
						}

						samplesize.putIfAbsent(damager, 0);
						samplesize.put(damager, samplesize.get(damager) + 1);

						samples[angle2][pitch] += 1;
						redirect.put(damager, samples);
					}
				}
			}
		}
	}

	/**
	 * Zeroes the array that samples points at, which analyze and addPattern set to the player's
	 * stored histogram, so the stored copy is cleared too.
	 */
	public void clearSamples() {
		for(int i = 0; i < samples.length; i++) {
			for(int j = 0; j < samples.length; j++) {
				samples[i][j] = 0;
			}
		}
	}

	public void analyze(Player player) {
		samplesize.put(player, 0);
		// computeIfAbsent makes sure the player has a stored histogram before clearSamples zeroes
		// it.
		samples = redirect.computeIfAbsent(player, key -> new int[100][100]);
		clearSamples();
		// mapLoaded is set before loading, so later calls skip straight to collection.
		if(!mapLoaded) {
			mapLoaded = true;
			loadValues(player);
		} else {
			collectSamples(player);
		}
	}

	public void addPattern(Player player, String pattern) {
		samplesize.put(player, 0);
		samples = redirect.computeIfAbsent(player, key -> new int[100][100]);
		clearSamples();
		collectPattern(player, pattern);
	}

	public void reloadFile() {
		// loadConfiguration already reads the file, and the following load reads it again into the
		// same object.
		data = YamlConfiguration.loadConfiguration(file);
		Bukkit.broadcast(messages[26], messages[27]);
		try {
			data.load(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void createFile() {
		file = new File(folder, messages[21]);
		// When the data file is missing, the bundled resource is copied to the data folder before
		// it is loaded.
		if(!file.exists()) {
			file.getParentFile().mkdirs();
			Main.Instance.saveResource(messages[22], false);
		}
		data = new YamlConfiguration();
		try {
			data.load(file);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public void saveFile() {
		try {
			data.save(file);
		} catch (Exception e) {
			Bukkit.broadcast( ChatColor.RED + messages[23] + file.getName() + messages[24], messages[25]);
		}
	}

	public void collectSamples(Player player) {
		Bukkit.broadcast( messages[6], messages[7]);
		samplesize.putIfAbsent(player, 0);
		// Runs every 100 ticks after a 100-tick delay. timer is checked before it is incremented,
		// so the task gives up on its 26th run if 50 hits have not arrived.
		new BukkitRunnable() {
			int timer = 0;
			public void run() {
				Bukkit.broadcast( sampleTaskMessages[0] + samplesize.get(player) + sampleTaskMessages[1] + SAMPLESIZE, sampleTaskMessages[2]);
				if(samplesize.get(player) >= SAMPLESIZE) {
					samplesize.put(player, 0);
					Bukkit.broadcast( sampleTaskMessages[3], sampleTaskMessages[4]);
					knn(player);
					cancel();
				} else if(timer > 24) {
					Bukkit.broadcast( sampleTaskMessages[5], sampleTaskMessages[6]);
					cancel();
				}
				timer++;
			}
		}.runTaskTimer(plugin, 100, 100);
	}

	public void collectPattern(Player player, String pattern) {
		Bukkit.broadcast( messages[8], messages[9]);
		new BukkitRunnable() {
			int timer = 0;
			public void run() {
				Bukkit.broadcast( patternTaskMessages[0] + samplesize.get(player) + patternTaskMessages[1] + SAMPLESIZE, patternTaskMessages[2]);
				if(samplesize.get(player) >= SAMPLESIZE) {
					samplesize.put(player, 0);
					Bukkit.broadcast( patternTaskMessages[3], patternTaskMessages[4]);
					outputNewPattern(player, pattern);
					cancel();
				} else if(timer > 36) {
					Bukkit.broadcast( patternTaskMessages[5], patternTaskMessages[6]);
					cancel();
				}
				timer++;
			}
		}.runTaskTimer(plugin, 100, 100);
	}

	public void outputNewPattern(Player player, String pattern) {
		samples = redirect.get(player);
		String showAfterChat = messages[10];
		// Appends i and j of every cell with at least INSPECT hits to one broadcast line.
		for(int i = 0; i < 100; i++) {
			for(int j = 0; j < 100; j++) {
				if(samples[i][j] >= INSPECT)
					showAfterChat += "" + messages[11] + i + messages[12] + j;
			}
		}
		Bukkit.broadcast( messages[13] + showAfterChat, messages[14]);
	}

	public void knn(Player player) {
		failed = 0;
		legitall = 0;
		cheatingall = 0;
			samples = redirect.get(player);
			// Only cells with at least INSPECT hits are looked up. Each gets fresh per-cell
			// counters while the totals keep growing.
			for(int i = 0; i < samples.length; i++) {
				for(int j = 0; j < samples.length; j++) {
					if(samples[i][j] >= INSPECT) {
						legit = 0;
						cheating = 0;
						nearestN(player, i, j);
					}
				}
			}

		// This is double division. With legitall 0 the ratio is Infinity, or NaN when cheatingall
		// is 0 too, and NaN fails the >= 1 test.
		double ratio = (double) cheatingall/legitall;
		if(ratio >= 1) {
			Bukkit.broadcast( messages[0] + ratio, messages[1]);
			player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_DESTROY, 3, 1);
		} else {
			Bukkit.broadcast( messages[2] + ratio, messages[3]);
			player.playSound(player.getLocation(), Sound.BLOCK_NOTE_CHIME, 3, 1);
		}
		Bukkit.broadcast( messages[4] + failed, messages[5]);
	}

	final double RADIUS = 3;
	/**
	 * Counts labelled reference cells whose Euclidean distance from (i, j) is below RADIUS. With
	 * integer cells that is exactly the 5×5 square around (i, j), since offset (2,2) is 2.83 away
	 * and (3,0) is 3.
	 */
	public void nearestN(Player player, int i, int j) {

		for(int k = 0; k < samples.length; k++) {
			for(int l = 0; l < samples.length; l++) {
				if(map[k][l] >= 1) {

					double distance = Math.sqrt(Math.pow(Math.abs(k-i), 2) + Math.pow(Math.abs(l-j), 2));

					if(distance < RADIUS) {
						if(map[k][l] == 1) {
							legit += 1;
							legitall += 1;
						}
						if(map[k][l] == 2) {
							cheating += 1;
							cheatingall += 1;
						}
					}
				}
			}
		}

		// For example, 5 cheating and 4 legit neighbours give 1.25 and mark the cell failed.
		// Cheating neighbours with no legit ones give Infinity and also count; none of either
		// gives NaN, which does not count.
		double ratio = (double) cheating/legit;

		if(ratio >= 1.25) failed += 1;
	}

	public void loadValues(Player player) {
		createFile();
		// Each entry is a flat list of alternating x and y values: x lists cheating cells and y
		// lists legit cells.
		String[] x = data.getString(messages[15]).split(messages[16]);
		String[] y = data.getString(messages[17]).split(messages[18]);

		Bukkit.broadcast( messages[19], messages[20]);
		// Writes one cheating pair and one legit pair per tick, with the legit write second, so it
		// wins on a shared cell. It advances by 2 while both lists hold another full pair, so the
		// shorter list sets how many pairs are read and a trailing odd value is ignored.
		// Collection starts after the last pair.
		new BukkitRunnable() {
			int i = 0;
			public void run() {
				int xValue = Integer.parseInt(x[i]);
				int yValue = Integer.parseInt(x[i+1]);
				map[xValue][yValue] = 2;
				int xValue1 = Integer.parseInt(y[i]);
				int yValue1 = Integer.parseInt(y[i+1]);
				map[xValue1][yValue1] = 1;
				if(i < x.length-2 && i < y.length-2) i+=2;
				else {
					Bukkit.broadcast( loadTaskMessages[0], loadTaskMessages[1]);
					collectSamples(player);
					cancel();
				}
			}
		}.runTaskTimer(plugin, 1, 1);
	}



	/**
	 * Hashes the key's UTF-8 bytes and keeps the first 8 digest bytes as a DES key. It then
	 * Base64-decodes the input and decrypts it to a UTF-8 string. Any exception is printed and
	 * gives null.
	 */
	private static String decryptDes(String encrypted, String keyString) {
		try {
			byte[] keyBytes = Arrays.copyOf(MessageDigest.getInstance("").digest(keyString.getBytes(StandardCharsets.UTF_8)), 8);
			SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "DES");
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.DECRYPT_MODE, secretKey);
			byte[] cipherText = Base64.getDecoder().decode(encrypted.getBytes(StandardCharsets.UTF_8));
			String decrypted = new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);
			return decrypted;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same steps as decryptDes, except the whole digest is used as the key.
	 */
	private static String decryptString(String encrypted, String keyString) {
		try {
			byte[] keyBytes = MessageDigest.getInstance("").digest(keyString.getBytes(StandardCharsets.UTF_8));
			SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "");
			Cipher cipher = Cipher.getInstance("");
			cipher.init(Cipher.DECRYPT_MODE, secretKey);
			byte[] cipherText = Base64.getDecoder().decode(encrypted.getBytes(StandardCharsets.UTF_8));
			String decrypted = new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);
			return decrypted;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}




	/**
	 * Text and permission pairs for broadcasts: in each Bukkit.broadcast call, the second argument
	 * is the permission a receiver needs.
	 */
	private static String messages[];
	// Message tables for the scheduled tasks
	private static String sampleTaskMessages[], patternTaskMessages[], loadTaskMessages[];

	static {
		// Fills the tables once when the class loads, before any instance can broadcast.
		initStringTable();
		initTaskStringTables();
	}
	private static void initStringTable() {
		messages = new String[28];
		messages[0] = decryptString("", "");
		messages[1] = decryptDes("", "");
		messages[2] = decryptDes("", "");
		messages[3] = decryptString("", "");
		messages[4] = decodeXorString("", "");
		messages[5] = decryptString("", "");
		messages[6] = decodeXorString("", "");
		messages[7] = decodeXorString("", "");
		messages[8] = decryptString("", "");
		messages[9] = decryptDes("", "");
		messages[10] = decryptDes("", "");
		messages[11] = decryptString("", "");
		messages[12] = decodeXorString("", "");
		messages[13] = decryptString("", "");
		messages[14] = decodeXorString("", "");
		messages[15] = decryptDes("", "");
		messages[16] = decryptDes("", "");
		messages[17] = decryptString("", "");
		messages[18] = decryptDes("", "");
		messages[19] = decryptString("", "");
		messages[20] = decryptDes("", "");
		messages[21] = decryptDes("", "");
		messages[22] = decodeXorString("", "");
		messages[23] = decodeXorString("", "");
		messages[24] = decryptDes("", "");
		messages[25] = decodeXorString("", "");
		messages[26] = decryptString("", "");
		messages[27] = decryptDes("", "");
	}
	private static void initTaskStringTables() {
		sampleTaskMessages = new String[7];
		sampleTaskMessages[0] = decryptString("", "");
		sampleTaskMessages[1] = decodeXorString("", "");
		sampleTaskMessages[2] = decryptString("", "");
		sampleTaskMessages[3] = decryptString("", "");
		sampleTaskMessages[4] = decodeXorString("", "");
		sampleTaskMessages[5] = decodeXorString("", "");
		sampleTaskMessages[6] = decryptString("", "");

		patternTaskMessages = new String[7];
		patternTaskMessages[0] = decryptDes("", "");
		patternTaskMessages[1] = decryptString("", "");
		patternTaskMessages[2] = decryptString("", "");
		patternTaskMessages[3] = decodeXorString("", "");
		patternTaskMessages[4] = decryptDes("", "");
		patternTaskMessages[5] = decryptString("", "");
		patternTaskMessages[6] = decryptString("", "");

		loadTaskMessages = new String[2];
		loadTaskMessages[0] = decodeXorString("", "");
		loadTaskMessages[1] = decryptDes("", "");
	}
	/**
	 * Base64-decodes the input to UTF-8, then XORs each character with the key character at the
	 * same position modulo the key length. For example, with a 3-character key the fifth character
	 * uses the second key character.
	 */
	private static String decodeXorString(String encoded, String key) {
		encoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
		StringBuilder builder = new StringBuilder();
		char[] keyChars = key.toCharArray();
		int keyIndex = 0;
		for (char c : encoded.toCharArray()) {
			builder.append((char) (c ^ keyChars[keyIndex % keyChars.length]));
			++keyIndex;
		}
		return String.valueOf(builder);
	}

}
