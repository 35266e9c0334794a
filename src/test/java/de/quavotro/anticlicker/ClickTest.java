/*
 * Checks which PlayerInteractEvents count as clicks and when a counted click is cancelled. Each
 * test fires events through the plugin manager directly, then reads the player's click count or
 * the event's cancelled flag.
 */
package de.quavotro.anticlicker;

import static de.quavotro.anticlicker.ServerFixture.OVER_MAX;
import static de.quavotro.anticlicker.ServerFixture.only;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClickTest {

    @TempDir
    Path folder;

    @Test
    void aCountedClickRaisesTheClicksAndIsCancelledFromCancelCertainty() throws Exception {
        // MaxCPS adds 2; 2 / (1 + 2 + 3 + 4) × 2 = 0.4.
        ServerFixture fixture = new ServerFixture(folder, only("enable-two: true", "cancel-certainty: 0.4"));
        Player steve = fixture.join("Steve");
        // Before any batch the total is 0, so the first click counts and goes through.
        assertFalse(fixture.click(steve, Action.LEFT_CLICK_AIR, EquipmentSlot.HAND).isCancelled());
        assertEquals(1, CpsCheck.getClicks(steve));

        fixture.batch(steve, OVER_MAX);
        // The batch leaves a total of 2, which brings the certainty up to the 0.4 threshold, so
        // the next counted click is cancelled.
        assertTrue(fixture.click(steve, Action.LEFT_CLICK_AIR, EquipmentSlot.HAND).isCancelled());
    }

    @Test
    void onlyMainHandLeftClicksInAirAndRightClicksOnBlocksCountAndNotWithAFishingRod() throws Exception {
        ServerFixture fixture = new ServerFixture(folder);
        Player steve = fixture.join("Steve");
        fixture.click(steve, Action.LEFT_CLICK_AIR, EquipmentSlot.HAND);
        fixture.click(steve, Action.RIGHT_CLICK_BLOCK, EquipmentSlot.HAND);
        fixture.click(steve, Action.LEFT_CLICK_BLOCK, EquipmentSlot.HAND);
        fixture.click(steve, Action.RIGHT_CLICK_AIR, EquipmentSlot.HAND);
        fixture.click(steve, Action.PHYSICAL, EquipmentSlot.HAND);
        fixture.click(steve, Action.LEFT_CLICK_AIR, EquipmentSlot.OFF_HAND);
        // Of the six events, only the main-hand left click in air and the main-hand right click on
        // a block are counted.
        assertEquals(2, CpsCheck.getClicks(steve));

        // Holding a fishing rod stops even a countable kind of click from adding to the total.
        steve.setItemInHand(new ItemStack(Material.FISHING_ROD));
        fixture.click(steve, Action.LEFT_CLICK_AIR, EquipmentSlot.HAND);
        assertEquals(2, CpsCheck.getClicks(steve));
    }

    @Test
    void cancelCertaintyZeroCancelsNothing() throws Exception {
        ServerFixture fixture = new ServerFixture(folder, only("enable-two: true", "cancel-certainty: 0"));
        Player steve = fixture.join("Steve");
        // The total is 2, as in the first test, yet a cancel certainty of 0 turns cancelling off
        // rather than cancelling every click.
        fixture.batch(steve, OVER_MAX);
        assertFalse(fixture.click(steve, Action.LEFT_CLICK_AIR, EquipmentSlot.HAND).isCancelled());
    }
}
