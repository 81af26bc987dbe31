/*
 * Lets tests assert on exit codes directly, while the captured text waits in a static field that
 * each call overwrites.
 */
package com.zalrolix;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import picocli.CommandLine;

// Runs the command as App.main does, with System.out and System.err caught in output.
final class Cli {
    /**
     * Shared by all tests, so it holds only the latest run's text.
     */
    static String output;

    static int run(final String... args) {
        final PrintStream           out    = System.out;
        final PrintStream           err    = System.err;
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Auto-flush pushes each println into the buffer before the buffer is read.
        System.setOut(new PrintStream(buffer, true));
        System.setErr(new PrintStream(buffer, true));
        try {
            return new CommandLine(new App()).execute(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
            output = buffer.toString();
        }
    }
}
