/*
 * Checks that each failed check appends one line to a log file named after the player in the
 * plugin's folder. Each line is stamped with the date and time and names the check and the running
 * total.
 */
package de.quavotro.anticlicker;

import static de.quavotro.anticlicker.ServerFixture.OVER_MAX;
import static de.quavotro.anticlicker.ServerFixture.only;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogFileTest {

    @TempDir
    Path folder;

    @Test
    void eachFailedCheckIsAppendedToThePlayersOwnLogFile() throws Exception {
        ServerFixture fixture = new ServerFixture(folder, only("enable-two: true"));
        fixture.batch(fixture.join("Steve"), OVER_MAX);
        // Looking the player up again and running a second batch appends a line rather than
        // replacing the file, and by then the total has grown to 4.
        fixture.batch(fixture.server.getPlayer("Steve"), OVER_MAX);
        fixture.batch(fixture.join("Alex"), OVER_MAX);

        List<String> steve = Files.readAllLines(folder.resolve("AntiClicker/Steve.log"));
        assertEquals(2, steve.size());
        assertTrue(steve.get(0).matches("\\[\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d] Steve failed MaxCPS, VL: 2"), steve.get(0));
        assertTrue(steve.get(1).endsWith("] Steve failed MaxCPS, VL: 4"));
        List<String> alex = Files.readAllLines(folder.resolve("AntiClicker/Alex.log"));
        assertEquals(1, alex.size());
        assertTrue(alex.get(0).endsWith("] Alex failed MaxCPS, VL: 2"));
    }
}
