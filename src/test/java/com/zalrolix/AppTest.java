/*
 * Runs the command through Cli and checks three outcomes: a snapzap.rb formula where each
 * architecture's URL is followed by its own checksum, exit code 1 with a message when arguments
 * are absent or partial, and a single version line.
 */
package com.zalrolix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppTest {

    @Test
    void writesTheFormula(@TempDir final Path folder) throws Exception {
        // The formula is expected in the folder named by user.dir, so pointing it at a temp folder
        // keeps each run's output apart.
        System.setProperty("user.dir", folder.toString());
        assertEquals(0, Cli.run("--NewVersion", "v1.2.3", "--x64SHA", "aaa", "--ARMSHA", "bbb"));
        final String formula = Files.readString(folder.resolve("snapzap.rb"));
        final String base    = "https://github.com/example-dev/SnapZap/releases/download/v1.2.3/snapzap-1.2.3-macos-";
        assertTrue(formula.contains("version \"v1.2.3\""));
        // The newline and six spaces between url and sha256 tie each checksum to its own archive,
        // and the formula is passed as the failure message.
        assertTrue(formula.contains("url \"" + base + "x64.tar.gz\"\n      sha256 \"aaa\""), formula);
        assertTrue(formula.contains("url \"" + base + "arm64.tar.gz\"\n      sha256 \"bbb\""), formula);
    }

    @Test
    void refusesMissingOrPartialArguments() {
        assertEquals(1, Cli.run());
        assertTrue(Cli.output.contains("Missing critical arguments"), Cli.output);
        // A version with no checksums is expected to give the generic error rather than the
        // missing-arguments message.
        assertEquals(1, Cli.run("--NewVersion", "v1.2.3"));
        assertTrue(Cli.output.contains("An unknown error occurred"), Cli.output);
    }

    @Test
    void printsTheVersion() {
        assertEquals(0, Cli.run("--version"));
        // \R accepts LF or CRLF, and matches requires the whole output to be exactly that one
        // line.
        assertTrue(Cli.output.matches("GenBrewRuby \\d+\\.\\d+\\.\\d+\\R"), Cli.output);
    }
}
