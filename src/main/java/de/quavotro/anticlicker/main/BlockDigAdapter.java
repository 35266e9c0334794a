/*
 * Turns each received block-dig packet into a PacketBlockDigEvent, fired on the Bukkit plugin
 * manager, that carries the sending player and the block's location in that player's world. The
 * static block fills the integer table before the string table. The string setup sizes and indexes
 * its array with those integers and passes one of them to the cipher as its mode. The server
 * version is tested against the stored string to choose between reading the coordinates as three
 * integer fields or as one block-position field.
 */
package de.quavotro.anticlicker.main;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

class BlockDigAdapter extends PacketAdapter
{
    private static String[] strings;
    /**
     * Three entries. The second and third come from string lengths, so they are 1 and 2. They
     * serve as field indices, an array size and the cipher mode.
     */
    private static int[] intConstants;
    final PacketCore core;

    static {
        // This must run first, because initStrings and decryptBlowfish both read intConstants.
        intCore();
        initStrings();
    }
    
    private static void intCore() {
        intConstants = new int[3];
        intConstants[0] = ((0x76 ^ 0x26) & ~(0xC3 ^ 0x93));
        intConstants[1] = " ".length();
        intConstants[2] = "  ".length();
    }

    BlockDigAdapter(final PacketCore core, final Plugin plugin, final PacketType... types) {
        super(plugin, types);
        this.core = core;
    }
    
    public void onPacketReceiving(final PacketEvent packetEvent) {
        final PacketContainer packet = packetEvent.getPacket();
        final Player player = packetEvent.getPlayer();
        if (player == null) {
            return;
        }
        Location location;
        if (Bukkit.getServer().getVersion().contains(strings[intConstants[0]])) {
            location = new Location(player.getWorld(), packet.getIntegers().read(intConstants[0]), packet.getIntegers().read(intConstants[1]), packet.getIntegers().read(intConstants[2]));
        }
        else {
            // The same block-position field is read three times, once for each axis.
            location = new Location(player.getWorld(), packet.getBlockPositionModifier().read(intConstants[0]).getX(), packet.getBlockPositionModifier().read(intConstants[0]).getY(), packet.getBlockPositionModifier().read(intConstants[0]).getZ());
        }
        Bukkit.getServer().getPluginManager().callEvent(new PacketBlockDigEvent(player, location));
    }
    
    private static void initStrings() {
        (strings = new String[intConstants[1]])[intConstants[0]] = decryptBlowfish("", "");
    }
    
    // Decrypts Base64 Blowfish data with a key taken from the digest of the given key
    private static String decryptBlowfish(String s, final String key) {
        try {
            final MessageDigest digestInstance = MessageDigest.getInstance("");
            final byte[] digest = digestInstance.digest(key.getBytes(StandardCharsets.UTF_8));
            final SecretKeySpec secretKeySpec = new SecretKeySpec(digest, "Blowfish");
            final Cipher cipher = Cipher.getInstance("Blowfish");
            // The mode passed here is 2, which is Cipher.DECRYPT_MODE.
            cipher.init(intConstants[2], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(s.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception ex) {
            // Any failure, from the digest lookup to bad Base64 or bad padding, prints the trace
            // and returns null instead of throwing.
            ex.printStackTrace();
            return null;
        }
    }
}
