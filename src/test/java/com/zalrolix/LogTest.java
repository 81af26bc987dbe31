/*
 * Points user.home at a temp folder so the log lands at .genbrewruby/genbrewruby.log inside it.
 * The tests then check three things: --graal --show prints and saves a timestamped test entry,
 * --showLogFile trims the file to its last 2000 lines and prints them, and --clean removes old
 * entries.
 */
package com.zalrolix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogTest {

    /**
     * Creating the parent folder first lets a test write a log before the command runs.
     */
    private static Path logIn(final Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        final Path log = home.resolve(".genbrewruby/genbrewruby.log");
        Files.createDirectories(log.getParent());
        return log;
    }

    @Test
    void graalShowPrintsTheTestLogAndSavesIt(@TempDir final Path home) throws Exception {
        final Path log = logIn(home);
        assertEquals(0, Cli.run("--graal", "--show"));
        assertTrue(Cli.output.contains("Running Reflection Code for GraalVM Inspector"), Cli.output);
        // Matches a bracketed stamp of two-digit fields split by slashes and colons, followed by
        // the entry text.
        final String line = "\\[\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d] - Test Log \\(App\\.graal\\)";
        assertTrue(Cli.output.lines().anyMatch(l -> l.matches(line)), Cli.output);
        // The file may lag behind the printed output, so the test polls up to 50 times at 100 ms
        // each, about five seconds, before checking it.
        for (int wait = 0; wait < 50 && !(Files.exists(log) && Files.readString(log).contains("Test Log")); wait++) {
            Thread.sleep(100);
        }
        assertTrue(Files.readAllLines(log).stream().anyMatch(l -> l.matches(line)));
    }

    @Test
    void showLogFilePrintsTheLastTwoThousandLines(@TempDir final Path home) throws Exception {
        final Path log = logIn(home);
        Files.write(log, IntStream.range(0, 2100).mapToObj(n -> "line " + n).toList());
        assertEquals(0, Cli.run("--showLogFile"));
        final List<String> kept  = Files.readAllLines(log);
        final List<String> shown = Cli.output.lines().toList();
        assertEquals(List.of("line 100", "line 2099"), List.of(kept.get(0), kept.get(1999)));
        assertEquals(List.of("line 100", "line 2099"), List.of(shown.get(0), shown.get(1999)));
    }

    @Test
    void cleanDeletesTheOldLines(@TempDir final Path home) throws Exception {
        final Path log = logIn(home);
        Files.writeString(log, "old line\n");
        assertEquals(0, Cli.run("--clean"));
        assertTrue(Cli.output.contains("Log file cleared"), Cli.output);
        // Passes whether clearing deletes the file or only empties it.
        assertFalse(Files.exists(log) && Files.readString(log).contains("old line"));
    }
}
