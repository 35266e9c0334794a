/*
 * Reads a player's network latency by reflection into the running server: the package name of the
 * server class yields a version segment, which is spliced into a class name, the player is cast to
 * that class, a handle method is invoked, and an int field is read from the result. Every name on
 * that path comes from stringConstants, which the static block fills by decrypting Base64 text.
 * initIntConstants must therefore run before initStrings, and both must run before getPing. Any
 * failure is printed and reported as a ping of 0.
 */
package de.quavotro.anticlicker.main;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class Ping {

	
	private Main plugin;
	
	public Ping(final Main plugin) {
		this.plugin = plugin;
	}
	
	// Reads the player's ping from the server's internal player handle via reflection
	public static int getPing(final Player p) {
		int ping = 0;
		final String cbPack = Bukkit.getServer().getClass().getPackage().getName();
		// The version is the text after the last match of stringConstants[i[0]], starting i[1]
		// (one) character past that match so the match itself is dropped.
		String version = cbPack.substring(cbPack.lastIndexOf(stringConstants[i[0]]) + i[1]);
		try {
			Class craftClass = Class.forName(stringConstants[i[1]] + version + stringConstants[i[2]]);
			Object craft = craftClass.cast(p);
			Class craftPlayer = craft.getClass();
			// getMethod and getField see only public members, inherited ones included, so the
			// handle method and the field must be public.
			Method getHandle = craftPlayer.getMethod(stringConstants[i[3]]);
			Object handle = getHandle.invoke(p);
			Field ping_field = handle.getClass().getField(stringConstants[i[4]]);
			ping = ping_field.getInt(handle);
		} catch (Exception e) {
			e.printStackTrace();
			return ping;
		}
		return ping;
	}
	
	private static int[] i;
	
	private static void initIntConstants() {
		i = new int[7];
		i[0] = (0xe3 ^ 0xbd) & ~(5 ^ 0x5b);
		i[1] = " ".length();
		i[2] = "  ".length();
		i[3] = "   ".length();
		i[4] = 57 + 52 - 4 + 36 ^ 74 + 129 - 188 + 122;
		i[5] = 0x3c ^ 0x39;
		i[6] = 0xe7 ^ 0xb3 ^ (0xd1 ^ 0x8d);
	}
	
	private static String decryptBlowfish(String str, String key) {
		try {
			SecretKeySpec secretkey = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "Blowfish");
			Cipher cipher = Cipher.getInstance("Blowfish");
			// i[2] is 2, the value of Cipher.DECRYPT_MODE, and the full 16-byte MD5 digest of the
			// key text is the Blowfish key.
			cipher.init(i[2], secretkey);
			return new String(cipher.doFinal(Base64.getDecoder().decode(str.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private static String decryptDes(String str, String key) {
		try {
			// The 16-byte MD5 digest is cut to i[6] bytes because a DES key is 8 bytes long.
			SecretKeySpec secretkey = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), i[6]), "DES");
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(i[2], secretkey);
			return new String(cipher.doFinal(Base64.getDecoder().decode(str.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private static String[] stringConstants;
	
	// Each slot receives null if its decryption throws, and getPing would then build its class and
	// member names from that null.
	private static void initStrings() {
		stringConstants = new String[i[5]];
		stringConstants[i[0]] = decryptBlowfish("KJwUc5yC0VE=", "BAbDW");
		stringConstants[i[1]] = decryptDes("1hFDK5pf0BRzE/oYjg+iiQYrcqzdN/Mw", "aeCqh");
		stringConstants[i[2]] = decryptDes("AST9c2nfmANOD2gI9Rk6EbHT7txICzgb", "Sbwvs");
		stringConstants[i[3]] = decryptDes("c784yPneBDMV2rRf0sZwPw==", "qtggO");
		stringConstants[i[4]] = decryptDes("NFc8xT+FfEU=", "MxDvQ");
	} 
	
	static {
		initIntConstants();
		initStrings();
	}
}
