/*
 * Starts one service with an account and a source folder holding one file, then checks what
 * happens within a backup run. The checks cover scripts at four hook points writing to a marks
 * file, the next backup time republished at backup start, a failing pre script counted as an
 * issue, upload throttling by a timetable slot, and a snapshot export. Every test that changes
 * scripts, schedule, throttle or export settings resets them in a finally block, because all tests
 * share the service and run in no set order.
 */
package com.jalvelio.service.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvelio.dto.tasks.BackupSuccess;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.testing.StorageStandIn;
import com.jalvelio.testing.TestService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What joins the backup itself: the scripts around it, the next backup time at its start, the
 * timetable's cap on its upload, and the snapshot export it writes.
 */
class BackupPathTest {

    @TempDir
    static Path folder;
    private static StorageStandIn standIn;
    private static TestService service;
    private static Path source;

    @BeforeAll
    static void start() throws Exception {
        standIn = new StorageStandIn(folder);
        service = standIn.startServiceWithAccount(folder.resolve("install"), "path");
        source = Files.createDirectories(folder.resolve("source"));
        Files.writeString(source.resolve("a.txt"), "on the backup path");
        service.includeFolder(source);
    }

    @AfterAll
    static void stop() throws Exception {
        TestService.closeAll(service, standIn);
    }

    /**
     * A backup and the text of its log.
     */
    private static String backup() throws Exception {
        // The post returns the task id, used both to await the result and to fetch its log; the
        // high limit makes the whole log come back.
        String id = service.post("backups", null).body();
        TaskResult result = service.awaitTask(id);
        assertNull(result.getError(), () -> result.getError().getMessage());
        return service.read("tasks/" + id + "/logs?limit=100000", JsonNode.class).toString();
    }

    /**
     * Each script of the scripts folder notes its name; the pre and post scripts run through the
     * scripts' dump, the snapshot ones through the snapshot set's decorator. The disabled row goes
     * without a command, as the Scripts page sends it.
     */
    @Test
    void scriptsRunAroundTheBackupWithTheirOutputInItsLog() throws Exception {
        Path scripts = service.installDir.resolve(service.read("scripts", JsonNode.class).get("scriptDirectoryPath").asText());
        Path marks = folder.resolve("marks.txt");
        // Mutable, so each hook's entry can be added inside the loop.
        Map<String, Object> model = new java.util.HashMap<>();
        // Each script appends its hook name to marks and prints one line, so marks records the run
        // order and the log can show the output.
        for (String hook : new String[] {"pre", "afterSnapshotStart", "afterSnapshotClose", "post"}) {
            Path script = Files.writeString(Files.createDirectories(scripts).resolve(hook + ".sh"),
                    "#!/bin/sh\necho " + hook + " >> '" + marks + "'\necho output of " + hook + "\n");
            assertTrue(script.toFile().setExecutable(true));
            model.put(hook, Map.of("enabled", true, "command", script.toString()));
        }
        model.put("beforeSnapshotStart", Map.of("enabled", false));
        assertEquals(200, service.post("scripts", Map.of("backup", model)).statusCode());
        try {
            String log = backup();
            // The list has no beforeSnapshotStart because that row is disabled; its order shows
            // each hook ran at its point in the backup.
            assertEquals(List.of("pre", "afterSnapshotStart", "afterSnapshotClose", "post"), Files.readAllLines(marks));
            assertTrue(log.contains("output of pre") && log.contains("output of post"), log);
        } finally {
            assertEquals(200, service.post("scripts", Map.of("backup", Map.of())).statusCode());
        }
    }

    /**
     * The platform logs each properties PATCH it receives; a daily schedule gives a next backup time.
     */
    @Test
    void backupStartRepublishesTheNextBackupTime() throws Exception {
        // Twelve hours ahead keeps the daily time away from the test run. Nanoseconds are dropped
        // so the string carries at most seconds.
        String time = java.time.LocalTime.now().plusHours(12).withNano(0).toString();
        Map<String, Object> advanced = Map.of("enabled", false);
        assertEquals(200, service.put("schedule", Map.of("daily", Map.of("enabled", true, "time", time), "advanced", advanced))
                .statusCode());
        try {
            // before counts the publications already logged; saving the schedule is expected to
            // have made it positive. The backup must add exactly one.
            long before = published();
            assertTrue(before > 0);
            backup();
            assertEquals(before + 1, published());
        } finally {
            assertEquals(200, service.put("schedule", Map.of("daily", Map.of("enabled", false, "time", time),
                    "advanced", advanced)).statusCode());
        }
    }

    private static long published() throws Exception {
        // Reads sp.log in the test folder and counts every line naming next.backup.time as one
        // publication.
        return Files.readAllLines(folder.resolve("sp.log")).stream().filter(line -> line.contains("next.backup.time")).count();
    }

    /**
     * A pre script that fails without aborting the backup is the run's issue: the backup ends with it.
     */
    @Test
    void failedPreScriptEndsTheBackupWithItsIssue() throws Exception {
        Path scripts = service.installDir.resolve(service.read("scripts", JsonNode.class).get("scriptDirectoryPath").asText());
        Path script = Files.writeString(Files.createDirectories(scripts).resolve("failing.sh"), "#!/bin/sh\nexit 3\n");
        assertTrue(script.toFile().setExecutable(true));
        assertEquals(200, service.post("scripts", Map.of("backup", Map.of("pre",
                Map.of("enabled", true, "command", script.toString())))).statusCode());
        try {
            TaskResult result = service.awaitTask(service.post("backups", null).body());
            assertNull(result.getError(), () -> result.getError().getMessage());
            // The failed script still ends with getError null, one issue counted and issues
            // flagged on the success.
            assertEquals(1, result.getSuccess().getIssueCount());
            assertTrue(((BackupSuccess) result.getSuccess()).isIssuesFound());
        } finally {
            assertEquals(200, service.post("scripts", Map.of("backup", Map.of())).statusCode());
        }
    }

    /**
     * A small slot and file: 160 KB at 64 KB/s take at least 2.5 s on the platform.
     */
    @Test
    void timetableSlotCapsTheUpload() throws Exception {
        // Seed 1 gives the same random bytes on every run.
        byte[] data = new byte[160 * 1024];
        new Random(1).nextBytes(data);
        Files.write(source.resolve("throttled.bin"), data);
        int speed = 64 * 1024;
        // Defines speed limit 1 at 64 KB/s and a Monday 00:00 to 00:00 slot that refers to it by
        // id.
        assertEquals(200, service.post("throttle", Map.of("speedLimits", List.of(Map.of("id", 1, "speed", speed)),
                "timeSlots", List.of(Map.of("startDay", "MONDAY", "endDay", "MONDAY", "startTime", "00:00", "endTime", "00:00",
                        "speedLimit", 1)))).statusCode());
        try {
            long started = System.nanoTime();
            String log = backup();
            assertTrue(log.contains("Network utilisation restricted to 64.00 KB"), log);
            // Minimum duration: 163,840 * 1,000,000,000 / 65,536 = 2,500,000,000 ns, i.e. 2.5 s.
            // The L literal keeps the product in long and avoids int overflow.
            assertTrue(System.nanoTime() - started >= data.length * 1_000_000_000L / speed);
        } finally {
            assertEquals(200, service.post("throttle", Map.of("speedLimits", List.of(), "timeSlots", List.of())).statusCode());
            // Deleted so later backups in this class do not carry the large file.
            Files.delete(source.resolve("throttled.bin"));
        }
    }

    /**
     * The export (forced full) writes the backup, its layout included, under the export folder.
     */
    @Test
    void snapshotExportIsWritten() throws Exception {
        Path export = Files.createDirectories(folder.resolve("export"));
        Map<String, Object> model = Map.of("enabled", true, "path", export.toString(), "networkPath", false,
                "credentialsEnabled", false, "forceFullEnabled", true);
        assertEquals(200, service.put("snapshot/export", model).statusCode());
        try {
            backup();
        } finally {
            // Turns the export and forced full backup off again while keeping the path.
            assertEquals(200, service.put("snapshot/export", Map.of("enabled", false, "path", export.toString(),
                    "networkPath", false, "credentialsEnabled", false, "forceFullEnabled", false)).statusCode());
        }
        try (var files = Files.walk(export)) {
            // A .layout file anywhere under export shows the layout was written with the backup.
            assertTrue(files.anyMatch(file -> file.getFileName().toString().endsWith(".layout")));
        }
    }
}
