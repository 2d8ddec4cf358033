/*
 * Starts the service in its own JVM, with the test's java binary, classpath and library path,
 * inside a hand-built installation. It then watches the log file that process writes. The test
 * polls logs/service.log until the INFO line appears, the process exits, or two minutes pass. It
 * then requires the line and forbids any DEBUG line. Console output goes to console.txt and is
 * added to the failure message.
 */
package com.jalvelio.service.web;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvelio.testing.TestService;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The service started by its main class, as run/start.sh starts it, keeps its log in the log folder
 * of its installation, INFO and above.
 */
class ServiceLogTest {

    /**
     * The exact line, with its padded level and thread. Finding it shows INFO output reaching the
     * file and marks how far startup got.
     */
    private static final String TUNNEL_LINE = "INFO  [main] PlatformTunnelManager - Remote tunnel disabled no account";

    @TempDir
    Path installDir;

    @Test
    void serviceLogsToItsLogFile() throws Exception {
        Files.createDirectories(installDir.resolve("config"));
        Files.copy(Path.of("run/brand/brand.properties"), Files.createDirectories(installDir.resolve("brand")).resolve("brand.properties"));
        // The folders are given as relative paths, so the process's working directory, set to
        // installDir below, decides where they land.
        Files.writeString(installDir.resolve("setup.properties"), "config.dir=config\nshared.program.data.dir=data\ndefault.log.dir=logs\n");
        // A free port for the RPC server keeps the child process from colliding with a port
        // already in use.
        Files.writeString(installDir.resolve("config/a5backup.properties"),
                "service.rpc-server.localhost.port=" + TestService.freePort() + "\n");
        // Writes lib/a5service.jar with the versioned manifest the service reads.
        TestService.writeJar(installDir, "a5service.jar");
        Process service = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-cp", System.getProperty("java.class.path"), ServiceMain.class.getName())
                .directory(installDir.toFile()).redirectErrorStream(true)
                .redirectOutput(installDir.resolve("console.txt").toFile()).start();
        try {
            Path log = installDir.resolve("logs/service.log");
            long deadline = System.currentTimeMillis() + 120_000;
            // The loop ends when the line appears, when the process dies, or when the deadline
            // passes. Only the first of these passes the assertion below.
            while (!(Files.exists(log) && Files.readString(log).contains(TUNNEL_LINE))
                    && service.isAlive() && System.currentTimeMillis() < deadline) {
                Thread.sleep(500);
            }
            // If the process died before creating the log, the empty text makes the next assertion
            // fail with the console output.
            String text = Files.exists(log) ? Files.readString(log) : "";
            assertTrue(text.contains(TUNNEL_LINE), () -> text + readConsole());
            // The spaces around DEBUG match it as the level field, not as part of other text.
            assertFalse(text.contains(" DEBUG "), text);
        } finally {
            // waitFor ensures the process has ended before JUnit deletes the temporary folder it
            // writes into.
            service.destroy();
            service.waitFor();
        }
    }

    /**
     * Returns the exception's text instead of throwing, so a failure message can still be built
     * when console.txt is unreadable.
     */
    private String readConsole() {
        try {
            return Files.readString(installDir.resolve("console.txt"));
        } catch (Exception e) {
            return e.toString();
        }
    }
}
