/*
 * Checks the plugin end to end as the test server loads it: enabling and disabling, copying the
 * bundled config only when none exists, the help and usage replies, the reset on join, the
 * automatic three-hour check, and the replies to bad commands. Each test reads console lines or
 * player messages.
 */
package de.quavotro.anticlicker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginTest {

    /**
     * These are the three lines a bare /anticlicker gets, while other argument shapes get the same
     * three followed by USAGE.
     */
    static final List<String> HELP = List.of("§dAntiClicker v1.2.2",
            "§c/anticlicker <player> <time> <s/m/h> <samplesize>", "§c/anticlicker certain <player>");
    static final String USAGE = "Usage: /anticlicker <player> <time> <s/m/h> <samplesize> | /anticlicker certain <player>";

    @TempDir
    Path folder;

    @Test
    void enablesFromPluginYmlCopiesConfigAndKeepsAnEditedOne() throws Exception {
        ServerFixture fixture = new ServerFixture(folder);
        Path config = folder.resolve("AntiClicker/config.yml");
        // With no config given, the fixture writes nothing, so this file is the plugin's own copy,
        // matching the bundled one exactly.
        assertEquals(ServerFixture.bundledConfig(), Files.readString(config));
        assertTrue(fixture.console().contains("[AntiClicker] AntiClicker by PluginAuthor has been enabled."));

        fixture.run("anticlicker");
        assertTrue(fixture.console().containsAll(HELP));
        Player steve = fixture.join("Steve");
        fixture.click(steve, Action.LEFT_CLICK_AIR, EquipmentSlot.HAND);
        assertEquals(1, CpsCheck.getClicks(steve));

        fixture.server.disablePlugin(fixture.plugin);
        // Disabling logs its line last.
        assertEquals("[AntiClicker] AntiClicker by PluginAuthor has been disabled.", fixture.console().get(fixture.console().size() - 1));

        Files.writeString(config, Files.readString(config).replace("prefix: '&7[&dAntiClicker&7]'", "prefix: '&7[Edited]'"));
        // A second server on the same folder finds the edited file and leaves it in place.
        ServerFixture again = new ServerFixture(folder);
        again.join("Alex");
        again.run("anticlicker certain Alex");
        assertTrue(Files.readString(config).contains("[Edited]"));
        // The edited prefix appears in replies, with its & codes turned into §.
        assertTrue(again.console().contains("§7[Edited] §dAlex §7is currently valued at a certainty of §d0 %"));
    }

    @Test
    void otherArgumentsGetTheHelpLinesAndTheUsage() throws Exception {
        ServerFixture fixture = new ServerFixture(folder);
        fixture.run("anticlicker certain");
        // "certain" without a player is not a valid form, so the last four console lines are the
        // help lines and the usage.
        assertEquals(List.of(HELP.get(0), HELP.get(1), HELP.get(2), USAGE),
                fixture.console().subList(fixture.console().size() - 4, fixture.console().size()));
    }

    @Test
    void joiningResetsThePlayerAndAutoEnableStartsTheThreeHourCheck() throws Exception {
        ServerFixture off = new ServerFixture(folder.resolve("off"), "starting-message: 'checking %player%'");
        Player steve = off.join("Steve");
        // A new join starts at zero clicks and zero violations.
        assertEquals(0, CpsCheck.getClicks(steve));
        assertEquals(0, ClickerCommand.getViolations(steve));
        off.run("anticlicker certain Steve");
        assertTrue(off.console().contains("§7[§dAntiClicker§7] §dSteve §7is currently valued at a certainty of §d0 %"));
        // Without auto-enable, joining starts no check, so no starting message appears.
        assertFalse(off.console().contains("checking Steve"));

        ServerFixture on = new ServerFixture(folder.resolve("on"), ServerFixture.only("auto-enable: true",
                "starting-message: 'checking %player%'", "enable-one: true", "max-average: -1"));
        Player alex = on.join("Alex");
        assertTrue(on.console().contains("checking Alex"));
        // 11-second batches every 320 ticks until 220 ticks a run pass 3 hours: the Average check, failed here
        // by every batch, counts 982 of them.
        on.tick(983 * 320);
        // Three hours is 216000 ticks. 981 runs of 220 ticks count 215820, and the 982nd run
        // passes the time, giving 982 violations; 983 × 320 ticks leave room for that last run.
        assertEquals(982, ClickerCommand.getViolations(alex));
    }

    @Test
    void commandErrorsAreAnsweredAndTheServerGoesOn() throws Exception {
        ServerFixture fixture = new ServerFixture(folder);
        fixture.run("anticlicker Nobody 1 s 11");
        fixture.run("anticlicker certain Nobody");
        // A player who is not online gets the same error for both command forms.
        assertEquals(2, fixture.console().stream().filter("§cThat player is not online!"::equals).count());

        Player steve = fixture.join("Steve");
        fixture.server.dispatchCommand(steve, "anticlicker Steve 1 s 11");
        fixture.server.dispatchCommand(steve, "anticlicker certain Steve");
        // A non-op player gets the permission error for both forms.
        assertEquals(2, steve.getMessages().stream().filter("§cYou do not have permission!"::equals).count());

        fixture.run("anticlicker Steve ten s 11");
        // A non-numeric time makes the reply end with the usage line.
        assertEquals(USAGE, fixture.console().get(fixture.console().size() - 1));
        fixture.run("anticlicker certain Steve");
        assertTrue(fixture.console().contains("§7[§dAntiClicker§7] §dSteve §7is currently valued at a certainty of §d0 %"));
    }
}
