/*
 * Drives one service through three online backups of a changing folder, then restores the newest
 * and checks that the whole tree comes back. The test writes the source tree and includes it once.
 * It then alternates edits with calls to backUp, which starts a backup task, waits for it and
 * checks that its log has no error entries. The date listing yields the newest backup, whose date
 * and path build the restore route. files lists relative regular-file paths on both sides, so the
 * trees are compared first by name and then byte for byte.
 */
package com.jalvelio.service.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.testing.StorageStandIn;
import com.jalvelio.testing.TestService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A full online backup, two incremental ones (a file changed, one added, one deleted each time) and
 * a restore of the newest to another folder, against the storage platform stand-in: every file of
 * that date comes back, those that only earlier backups uploaded too, and no backup logs an error.
 */
class IncrementalRestoreTest {

    @TempDir
    Path folder;

    @Test
    void newestIncrementalRestoresEveryFile() throws Exception {
        try (StorageStandIn standIn = new StorageStandIn(folder)) {
            Path installDir = folder.resolve("install");
            try (TestService service = standIn.startServiceWithAccount(installDir, "incremental")) {
                Path source = Files.createDirectories(folder.resolve("source"));
                // A fixed seed gives the same 400,000 random bytes on every run, so the large file
                // is reproducible.
                byte[] large = new byte[400_000];
                new Random(2).nextBytes(large);
                Files.write(source.resolve("large.bin"), large);
                for (String name : List.of("a.txt", "b.txt", "c.txt", "sub/d.txt", "sub/e.txt")) {
                    Files.createDirectories(source.resolve(name).getParent());
                    Files.writeString(source.resolve(name), "first " + name);
                }
                service.includeFolder(source);
                backUp(service);

                // Flipping one bit in the middle changes the large file's content but not its
                // size, and leaves every other byte as the first backup saw it.
                large[200_000] ^= 1;
                Files.write(source.resolve("large.bin"), large);
                Files.writeString(source.resolve("sub/added.txt"), "added");
                Files.delete(source.resolve("b.txt"));
                backUp(service);
                Files.writeString(source.resolve("a.txt"), "second a.txt");
                Files.writeString(source.resolve("added.txt"), "added too");
                Files.delete(source.resolve("sub/d.txt"));
                backUp(service);

                // The listing route answers with a task id; awaiting that task yields the list,
                // and its first entry is taken as the newest backup.
                String listing = service.get("backups/dates?finalizePending=false").body();
                JsonNode newest = service.mapper.valueToTree(service.awaitTask(listing).getSuccess()).at("/backups/0");
                Path target = Files.createDirectories(folder.resolve("restored"));
                TaskResult restore = service.runTask("restore/" + newest.get("date").asText() + "/alternate?backupType=ONLINE"
                        + "&backupPath=" + newest.get("path").asText() + "&restorePath=" + target + "&foldersMode=FULL",
                        TestService.restoreSelection(source));
                assertNull(restore.getError(), () -> restore.getError().getMessage());

                // The restore recreates the source's full path under the target, so the source
                // path without its root is resolved against the target: for example, /tmp/x/source
                // comes back as target/tmp/x/source.
                Path restored = target.resolve(folder.getRoot().relativize(source));
                // Comparing the sorted relative lists first catches b.txt and sub/d.txt wrongly
                // coming back, or any remaining file missing, before contents are read.
                assertEquals(files(source), files(restored));
                for (Path file : files(source)) {
                    assertArrayEquals(Files.readAllBytes(source.resolve(file)), Files.readAllBytes(restored.resolve(file)), file.toString());
                }
            }
        }
    }

    private static void backUp(TestService service) throws Exception {
        // The body of the post is null, and the response body is the backup task's id.
        String id = service.post("backups", null).body();
        TaskResult result = service.awaitTask(id);
        assertNull(result.getError(), () -> result.getError().getMessage());
        // Only the first 100 error entries are fetched, which is enough because the expected count
        // is zero.
        JsonNode errors = service.read("tasks/" + id + "/logs?level=ERROR&from=0&limit=100", JsonNode.class);
        assertEquals(0, errors.path("entries").size(), errors.toString());
    }

    private static List<Path> files(Path root) throws Exception {
        try (Stream<Path> files = Files.walk(root)) {
            // Sorting removes any dependence on walk order, so two equal trees give equal lists.
            return files.filter(Files::isRegularFile).map(root::relativize).sorted().toList();
        }
    }
}
