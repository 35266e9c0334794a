/*
 * Checks the anticlicker command run from the console: starting a timed check, asking for a
 * certainty, the accepted time units, and runs ending when the player leaves. The tests advance
 * the server tick by tick, feed in click seconds, and read the total through
 * ClickerCommand.getViolations.
 */
package de.quavotro.anticlicker;

import static de.quavotro.anticlicker.ServerFixture.only;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClickerCommandTest {

    /**
     * Eleven seconds at 15 CPS. With only Average on, each analysed batch adds one violation.
     */
    static final int[] FIFTEEN = {15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15};

    @TempDir
    Path folder;

    @Test
    void checkBroadcastsTheStartAndAnalysesEachBatchUntilTheTimeIsOver() throws Exception {
        ServerFixture fixture = new ServerFixture(folder, only("enable-one: true", "starting-message: 'checking %player%'"));
        Player steve = fixture.join("Steve");
        steve.setOp(true);
        Player alex = fixture.join("Alex");

        // 20 s is 400 ticks: the second run, at 2 × 220 ticks, is the last.
        fixture.run("anticlicker Steve 20 s 11");
        // The starting message goes to the console and to the op player, but not to the non-op
        // player.
        assertTrue(fixture.console().contains("checking Steve"));
        assertTrue(steve.getMessages().contains("checking Steve"));
        assertTrue(alex.getMessages().isEmpty());

        // The first run waits 320 ticks, which is 11 × 20 + 100, before its 11 seconds are
        // gathered.
        fixture.tick(320);
        fixture.seconds(steve, FIFTEEN);
        assertEquals(1, ClickerCommand.getViolations(steve));
        // Each later run starts gathering after a further 100 ticks.
        fixture.tick(100);
        fixture.seconds(steve, FIFTEEN);
        assertEquals(2, ClickerCommand.getViolations(steve));
        fixture.tick(100);
        fixture.seconds(steve, FIFTEEN);
        // The third batch adds nothing, because the check's time was used up after the second.
        assertEquals(2, ClickerCommand.getViolations(steve));
    }

    @Test
    void certainAnswersTheCertaintyAsAWholePercent() throws Exception {
        ServerFixture fixture = new ServerFixture(folder, only("enable-two: true"));
        Player steve = fixture.join("Steve");
        // Eleven seconds that are all over max-cps fail MaxCPS once for the whole batch, not once
        // per second.
        fixture.batch(steve, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17);
        fixture.run("anticlicker certain Steve");
        // vl 2 over (1 + 2 + 3 + 4) × 1.3 is 0.1538.
        assertTrue(fixture.console().contains("§7[§dAntiClicker§7] §dSteve §7is currently valued at a certainty of §d15 %"));
    }

    @Test
    void theTimeIsInSecondsMinutesHoursOrRawTicks() throws Exception {
        // Every batch fails Average here, so the violations count the batches; one-second batches run every 120
        // ticks, and the last one is the first whose 20 ticks a run pass the time.
        ServerFixture fixture = new ServerFixture(folder, only("enable-one: true", "max-average: -1"));
        Player seconds = fixture.join("Seconds");
        Player minutes = fixture.join("Minutes");
        Player hours = fixture.join("Hours");
        Player ticks = fixture.join("Ticks");
        // Worked through for 3 s, which is 60 ticks: the runs count 20, 40, 60 and 80, and the
        // fourth is the first to pass 60, giving 4. In the same way, 1200 ticks give 61, 72000
        // give 3601, and 100 ticks give 6.
        fixture.run("anticlicker Seconds 3 s 1");
        fixture.run("anticlicker Minutes 1 min 1");
        fixture.run("anticlicker Hours 1 h 1");
        fixture.run("anticlicker Ticks 100 t 1");
        // 3602 runs of 120 ticks leave room for all 3601 batches of the hour check.
        fixture.tick(3602 * 120);
        assertEquals(4, ClickerCommand.getViolations(seconds));
        assertEquals(61, ClickerCommand.getViolations(minutes));
        assertEquals(3601, ClickerCommand.getViolations(hours));
        assertEquals(6, ClickerCommand.getViolations(ticks));
    }

    @Test
    void thePlayerGoingOfflineEndsTheRuns() throws Exception {
        ServerFixture fixture = new ServerFixture(folder, only("enable-one: true", "max-average: -1"));
        Player steve = fixture.join("Steve");
        fixture.run("anticlicker Steve 1 m 1");
        // 120 ticks finish the first one-second batch, and 20 more put the next run in progress.
        fixture.tick(120 + 20);
        assertEquals(1, ClickerCommand.getViolations(steve));
        fixture.server.quit("Steve");
        // The run that finds him offline still takes its batch; the 59 others of the minute don't come.
        fixture.tick(100 * 120);
        assertEquals(2, ClickerCommand.getViolations(steve));
    }
}
