/*
 * Serves fake release archives from a temp folder over a local HTTP server and checks three cases:
 * --downloadArtifacts fetches both macOS archives for a version into the user.dir folder, a
 * version the server lacks fails with a message, and a missing --NewVersion exits with 1. The
 * server starts once for the whole class, and its base address reaches the command through the
 * releases.url system property.
 */
package com.zalrolix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DownloadTest {
    @TempDir
    static Path releases;
    static HttpServer server;

    @BeforeAll
    static void serveReleases() throws Exception {
        // Files sit under a folder named by the bare version, so the x64 archive is served at
        // /1.2.3/snapzap-1.2.3-macos-x64.tar.gz.
        Files.createDirectories(releases.resolve("1.2.3"));
        Files.writeString(releases.resolve("1.2.3/snapzap-1.2.3-macos-arm64.tar.gz"), "arm64 bytes");
        Files.writeString(releases.resolve("1.2.3/snapzap-1.2.3-macos-x64.tar.gz"), "x64 bytes");
        // Port 0 lets the system choose a free port, which is read back to build releases.url.
        server = SimpleFileServer.createFileServer(new InetSocketAddress("127.0.0.1", 0),
                releases.toAbsolutePath(), SimpleFileServer.OutputLevel.NONE);
        server.start();
        System.setProperty("releases.url", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterAll
    static void stopServing() {
        server.stop(0);
    }

    @Test
    void downloadsBothArtifacts(@TempDir final Path folder) throws Exception {
        System.setProperty("user.dir", folder.toString());
        assertEquals(0, Cli.run("--downloadArtifacts", "--NewVersion", "1.2.3"), Cli.output);
        assertEquals("arm64 bytes", Files.readString(folder.resolve("snapzap-1.2.3-macos-arm64.tar.gz")));
        assertEquals("x64 bytes", Files.readString(folder.resolve("snapzap-1.2.3-macos-x64.tar.gz")));
    }

    @Test
    void failsForAVersionNotServed(@TempDir final Path folder) {
        System.setProperty("user.dir", folder.toString());
        // No 9.9.9 folder exists, so the server answers with an error status instead of a file.
        assertEquals(1, Cli.run("--downloadArtifacts", "--NewVersion", "9.9.9"));
        assertTrue(Cli.output.contains("Download failed"), Cli.output);
    }

    @Test
    void needsTheVersion() {
        assertEquals(1, Cli.run("--downloadArtifacts"));
    }
}
