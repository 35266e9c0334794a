/*
 * Checks how a player's violation total becomes a certainty, what happens at the alert and ban
 * thresholds, and how violations decay from batch to batch. Each test starts a fresh server in its
 * own temp folder with every check off except those named. It then runs batches of per-second
 * click counts and reads the console, the player's messages or the returned total.
 */
package de.quavotro.anticlicker;

import static de.quavotro.anticlicker.ServerFixture.OVER_MAX;
import static de.quavotro.anticlicker.ServerFixture.only;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertaintyTest {

    /**
     * Eleven one-click seconds. With only MaxCPS or Average on, these add nothing, so the total
     * changes only through decay.
     */
    static final int[] CALM = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    @TempDir
    Path folder;

    @Test
    void atBanCertaintyTheBanIsAnnouncedAndItsCommandsRunElevenSecondsLater() throws Exception {
        // MaxCPS adds 2: 2 / 13 = 0.154.
        ServerFixture fixture = new ServerFixture(folder, only("enable-two: true", "ban-certainty: 0.15",
                "ban-message: '%player% banned'", "bancommand: 'ban %player%;kick %player% Clicking'"));
        Player steve = fixture.join("Steve");
        steve.setOp(true);
        // The returned 0 shows that the ban clears the player's total once it has been announced.
        assertEquals(0, fixture.batch(steve, OVER_MAX));
        assertTrue(fixture.console().contains("Steve banned"));
        assertTrue(steve.getMessages().contains("Steve banned"));

        // 220 ticks is 11 seconds at 20 ticks a second, so one tick short of that, neither command
        // has run yet.
        fixture.tick(219);
        assertFalse(fixture.console().contains("Unknown command: ban Steve"));
        fixture.tick(1);
        assertTrue(fixture.console().contains("Unknown command: ban Steve"));
        assertTrue(fixture.console().contains("Unknown command: kick Steve Clicking"));
    }

    @Test
    void anAlertComesAtAlertCertaintyAndAgainOnlyWhenTheCertaintyRises() throws Exception {
        ServerFixture fixture = new ServerFixture(folder, only("enable-two: true", "alert-certainty: 0.1",
                "alert-message: 'alert %player% %certain% %vl%'"));
        Player steve = fixture.join("Steve");
        fixture.batch(steve, OVER_MAX);
        fixture.batch(steve, CALM);
        fixture.batch(steve, OVER_MAX);
        // Each player's alerts rise on their own.
        fixture.batch(fixture.join("Alex"), OVER_MAX);
        // A certainty of 2/13 prints as 15 and 4/13 as 30. The quiet batch leaves it at 15, so it
        // brings no second alert.
        assertEquals(List.of("alert Steve 15 2.0", "alert Steve 30 4.0", "alert Alex 15 2.0"),
                fixture.console().stream().filter(line -> line.startsWith("alert")).toList());
    }

    @Test
    void eachBatchTakesAFifthOfDecreaseOffButNeverGoesBelowZero() throws Exception {
        ServerFixture fixture = new ServerFixture(folder, only("enable-one: true", "weight-one: 3", "decrease: 4"));
        Player steve = fixture.join("Steve");
        assertEquals(3 - 0.8, fixture.batch(steve, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14), 1e-9);
        assertEquals(3 - 0.8 * 2, fixture.batch(steve, CALM), 1e-9);
        assertEquals(3 - 0.8 * 3, fixture.batch(steve, CALM), 1e-9);
        // Taking 0.8 from 0.6 would go negative, so the decrease is skipped and the total stays at
        // 0.6 instead of dropping to zero.
        assertEquals(3 - 0.8 * 3, fixture.batch(steve, CALM), 1e-9);
    }
}
