/*
 * Runs five backups with local copies capped at two, and checks that the rollup tasks leave
 * exactly two copies that restore whole. Before any backup, the local copy model is read, edited
 * and put back. Each loop round changes one file, adds another, snapshots the folder's contents
 * into states, backs up, and awaits every LocalCopyRollupTask id not already seen in the task
 * list. After the loop, the Local entries of the date listing are collected in reverse listing
 * order. Each is restored and compared with states 3 and 4, the contents at the last two backups.
 */
package com.jalvelio.service.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvelio.dto.tasks.RollupSuccess;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.testing.StorageStandIn;
import com.jalvelio.testing.TestService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The local copy rollup: with two copies kept, each backup beyond two queues the rollup task, which
 * makes the oldest kept copy full and removes the copies before it; both kept copies restore whole.
 */
class LocalCopyRollupTest {

    @TempDir
    Path folder;

    @Test
    void fiveBackupsKeepTwoCopiesThatRestoreWhole() throws Exception {
        try (StorageStandIn standIn = new StorageStandIn(folder);
             TestService service = standIn.startServiceWithAccount(folder.resolve("install"), "rollup")) {
            Path source = Files.createDirectories(folder.resolve("source"));
            service.includeFolder(source);
            Path copies = Files.createDirectories(folder.resolve("copies"));
            ObjectNode model = (ObjectNode) service.read("localcopy/model", JsonNode.class);
            // Each put returns the same node, so the four settings chain onto the model, which is
            // then sent back whole.
            model.put("enabled", true).put("path", copies.toString()).put("copiesToKeep", 2).put("globalThreshold", 200_000);
            assertEquals(200, service.put("localcopy/model", model).statusCode());

            // Unchanged items below the global threshold (one of several chunks), one above it, and
            // each backup a changed and an added file.
            Random random = new Random(3);
            for (String name : new String[] {"mid.bin", "large.bin"}) {
                // One seeded Random feeds both files, so they get different bytes but the same
                // bytes on every run.
                byte[] data = new byte[name.equals("mid.bin") ? 150_000 : 300_000];
                random.nextBytes(data);
                Files.write(source.resolve(name), data);
            }
            Files.writeString(source.resolve("same.txt"), "same");
            List<Map<String, byte[]>> states = new ArrayList<>();
            List<String> rollups = new ArrayList<>();
            for (int i = 0; i < 5; i++) {
                Files.writeString(source.resolve("changed.txt"), "changed " + i);
                Files.writeString(source.resolve("added" + i + ".txt"), "added " + i);
                // The snapshot is taken before the backup runs, so states.get(i) is what backup i
                // should contain.
                states.add(contents(source));
                TaskResult backup = service.runTask("backups", null);
                assertNull(backup.getError(), () -> backup.getError().getMessage());
                // findValuesAsText gathers every id field anywhere in the task list; the rollups
                // list ensures each rollup task is awaited only once across the loop rounds.
                for (String id : service.read("tasks", JsonNode.class).findValuesAsText("id")) {
                    if (id.startsWith("LocalCopyRollupTask-") && !rollups.contains(id)) {
                        rollups.add(id);
                        TaskResult rollup = service.awaitTask(id);
                        assertNull(rollup.getError(), () -> rollup.getError().getMessage());
                        // The success is cast to RollupSuccess, and a rollup that reports no
                        // mounts fails the check.
                        assertTrue(((RollupSuccess) rollup.getSuccess()).getMounts().size() > 0);
                    }
                }
            }
            // With two copies kept and each backup beyond two queuing one rollup, five backups
            // give 5 - 2 = 3 rollups.
            assertEquals(3, rollups.size(), rollups::toString);

            String listing = service.get("backups/dates?finalizePending=false").body();
            List<JsonNode> kept = new ArrayList<>();
            service.mapper.valueToTree(service.awaitTask(listing).getSuccess()).get("backups")
                    .forEach(backup -> {
                        if (backup.get("type").asText().equals("Local")) {
                            // Inserting at the front reverses the listing order, so kept.get(0) is
                            // paired with states.get(3) and kept.get(1) with states.get(4) below.
                            kept.add(0, backup);
                        }
                    });
            try (Stream<Path> dirs = Files.list(copies.resolve(service.read("account", JsonNode.class).get("id").asText()))) {
                // Only entries named by exactly fourteen digits count as copies, so other files in
                // the account's copy folder are ignored.
                assertEquals(2, dirs.filter(dir -> dir.getFileName().toString().matches("\\d{14}")).count());
            }
            assertEquals(2, kept.size(), kept::toString);
            for (int i = 0; i < 2; i++) {
                Path target = Files.createDirectories(folder.resolve("restored" + i));
                Map<String, Object> selection = TestService.restoreSelection(source);
                TaskResult restore = service.runTask("restore/" + kept.get(i).get("date").asText()
                        + "/alternate?backupType=LOCAL&backupPath=" + kept.get(i).get("path").asText()
                        + "&restorePath=" + target + "&foldersMode=FULL", selection);
                assertNull(restore.getError(), () -> restore.getError().getMessage());
                Map<String, byte[]> expected = states.get(3 + i);
                // contents reads only the top level, which holds every file this test writes.
                Map<String, byte[]> restored = contents(target.resolve(folder.getRoot().relativize(source)));
                assertEquals(expected.keySet(), restored.keySet());
                expected.forEach((name, data) -> assertArrayEquals(data, restored.get(name), name));
            }
        }
    }

    /**
     * Maps each direct entry's file name to its bytes; the TreeMap keeps names sorted, so failure
     * messages list them in order. Files.list does not descend, and readAllBytes would throw on a
     * subfolder.
     */
    private static Map<String, byte[]> contents(Path dir) throws Exception {
        Map<String, byte[]> files = new TreeMap<>();
        try (Stream<Path> list = Files.list(dir)) {
            for (Path file : (Iterable<Path>) list::iterator) {
                files.put(file.getFileName().toString(), Files.readAllBytes(file));
            }
        }
        return files;
    }
}
