/*
 * Checks that FileLogEventConsumer keeps logging to its current file when moving that file aside
 * for rotation fails. The rotation target is blocked by a non-empty folder, and a size limit of
 * zero makes rotation due as soon as anything has been written.
 */
package com.jalvelio.ui.guipolicy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileLogEventConsumerTest {

    @TempDir
    Path dir;

    @Test
    void loggingGoesOnInTheCurrentFileWhenRotationFails() throws Exception {
        Path logfile = dir.resolve("policy.log");
        // A non-empty folder where the rotated file goes makes the move fail.
        Files.createDirectories(dir.resolve("policy.0.log").resolve("x"));
        FileLogEventConsumer consumer = new FileLogEventConsumer(logfile);
        consumer.setMaxLogFileSize(0);
        consumer.setLogRotateMonitorRate(1);
        consumer.accept("first");
        // This message follows the attempted rotation, so it is the one that shows logging went
        // on.
        consumer.accept("second");
        consumer.close();
        // The file is read only after close, and it must still be policy.log that holds the second
        // message.
        assertTrue(Files.readString(logfile).contains("second"));
    }
}
