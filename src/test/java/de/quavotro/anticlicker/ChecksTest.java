package de.quavotro.anticlicker;

import static de.quavotro.anticlicker.ServerFixture.only;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChecksTest {

    static final List<String> CHECKS = List.of("Average", "MaxCPS", "Consistency", "Pattern", "Delay", "Double");
    static final String[] ALL_ON = {"enable-one: true", "enable-two: true", "enable-three: true", "enable-four: true",
            "enable-five: true", "enable-six: true", "debug: true", "debug-message: '%check%'"};

    @TempDir
    Path folder;

    List<String> failedChecks(ServerFixture fixture) {
        return fixture.console().stream().filter(CHECKS::contains).toList();
    }

    @Test
    void aBatchThatBreaksEveryRuleFailsEachCheckOnceUnlessItIsOff() throws Exception {
        // Over 16 CPS in 11 seconds, one count in 10 of them, a mean change of 1/11 CPS, and clicks fired without a
        // pause, so that the last ten click intervals are all near 0 ms.
        int[] cps = {17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 18};
        ServerFixture on = new ServerFixture(folder.resolve("on"), only(ALL_ON));
        Player steve = on.join("Steve");
        assertEquals(1 + 2 + 3 + 4 + 2 + 2, on.batch(steve, cps));
        assertEquals(CHECKS, failedChecks(on));

        ServerFixture off = new ServerFixture(folder.resolve("off"), only("debug: true", "debug-message: '%check%'"));
        Player alex = off.join("Alex");
        assertEquals(0, off.batch(alex, cps));
        assertEquals(List.of(), failedChecks(off));
    }

    @Test
    void averageAndMaxCpsFlagOnlyAboveTheirLimits() throws Exception {
        ServerFixture fixture = new ServerFixture(folder, only("enable-one: true", "enable-two: true"));
        assertEquals(0, fixture.batch(fixture.join("Steve"), 13, 13, 13, 16, 16, 10, 10, 13, 13, 13, 13));
        assertEquals(1, fixture.batch(fixture.join("Alex"), 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14));
        assertEquals(2, fixture.batch(fixture.join("Sam"), ServerFixture.OVER_MAX));
    }

    @Test
    void consistencyFlagsASmallButNotAZeroMeanChange() throws Exception {
        ServerFixture fixture = new ServerFixture(folder, only("enable-three: true"));
        // Mean changes of 1/11, 0 (equal seconds are left out), 10/11 and 19/11 CPS, against a strictness of 0.5;
        // the last batch swings by 2 CPS a second but ends next to where it began.
        assertEquals(3, fixture.batch(fixture.join("Steve"), 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 11));
        assertEquals(0, fixture.batch(fixture.join("Alex"), 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10));
        assertEquals(0, fixture.batch(fixture.join("Sam"), 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11));
        assertEquals(0, fixture.batch(fixture.join("Swing"), 9, 11, 13, 11, 9, 11, 13, 11, 9, 11, 10));
    }

    @Test
    void patternFlagsARepeatedCountOnceAndSkipsIdleOrShortBatches() throws Exception {
        // With latency 0.3 a count seen in 4 of 11 seconds is a pattern.
        ServerFixture fixture = new ServerFixture(folder, only("enable-four: true", "latency: 0.3"));
        assertEquals(4, fixture.batch(fixture.join("Steve"), 0, 0, 0, 0, 0, 9, 9, 9, 9, 9, 9));
        assertEquals(4, fixture.batch(fixture.join("Alex"), 5, 5, 5, 5, 7, 7, 7, 7, 6, 8, 6));
        assertEquals(0, fixture.batch(fixture.join("Sam"), 5, 6, 7, 8, 9, 5, 6, 7, 8, 9, 5));
        assertEquals(0, fixture.batch(fixture.join("Idle"), 0, 0, 0, 0, 0, 0, 9, 9, 9, 9, 9));
        assertEquals(0, fixture.batch(fixture.join("Short"), 9, 9, 9, 9, 9, 9, 9));
    }

    @Test
    void delayAndDoubleJudgeTheLastTenClickIntervals() throws Exception {
        ServerFixture fixture = new ServerFixture(folder, only("enable-five: true", "enable-six: true",
                "debug: true", "debug-message: '%check%'"));
        // 40 ms apart is under 82.5 ms (one interval at 16 CPS, plus 20) but not under 31.25 ms (half of one). Each
        // player is judged on their own clicks, though Alex clicks after Steve.
        Player steve = fixture.join("Steve");
        Player alex = fixture.join("Alex");
        clickEvery(fixture, steve, 40);
        clickEvery(fixture, alex, 100);
        assertEquals(2, fixture.batch(steve, 0, 0));
        assertEquals(List.of("Delay"), failedChecks(fixture));
        assertEquals(0, fixture.batch(alex, 0, 0));
        assertEquals(List.of("Delay"), failedChecks(fixture));
    }

    /** 11 clicks: the eleventh makes the check ready and takes the place of the first interval, counted from the join. */
    static void clickEvery(ServerFixture fixture, Player player, long millis) throws InterruptedException {
        for (int n = 0; n < 11; n++) {
            Thread.sleep(millis);
            fixture.click(player, Action.LEFT_CLICK_AIR, EquipmentSlot.HAND);
        }
    }
}
