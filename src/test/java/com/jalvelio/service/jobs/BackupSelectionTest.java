/*
 * Runs ordered tests against one service with an account. Test 1 builds folders a and b, excludes
 * *.tmp globally and puts a *.jpg name filter on b, then checks the backup's counts, its size and
 * b's restore listing. Test 2 expects an unknown filter id to be refused, and test 3 edits the
 * filter and expects the next backup to swap which file is left out. Test 4 runs a full system
 * backup on Linux only. a, b and filterId carry state from test 1 to later tests, so the order
 * annotations must stay.
 */
package com.jalvelio.service.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.testing.StorageStandIn;
import com.jalvelio.testing.TestService;
import com.sun.jna.Platform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * What a backup selects: the folders of the backup set less the global exclusions and the files
 * that a filter on a folder leaves out (in the backup, its size and its restore listing), a filter
 * edited afterwards, and the full system backup of Linux with its system metadata.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BackupSelectionTest {

    @TempDir
    static Path folder;
    private static StorageStandIn standIn;
    private static TestService service;
    private static Path a;
    private static Path b;
    private static long filterId;

    @BeforeAll
    static void start() throws Exception {
        // The full system backup checks the distribution unless this flag lifts the check.
        System.setProperty("com.talrotro.fsb.linux.distro.check.ignored", "true");
        standIn = new StorageStandIn(folder);
        Path installDir = folder.resolve("install");
        service = standIn.startServiceWithAccount(installDir, "selection");
    }

    @AfterAll
    static void stop() throws Exception {
        // Cleared so the flag does not carry over into other test classes in the same JVM.
        System.clearProperty("com.talrotro.fsb.linux.distro.check.ignored");
        TestService.closeAll(service, standIn);
    }

    /**
     * Sends one selection command naming each folder by its tree path. filterId is added only when
     * filter is not null, since Map.of rejects null values. Returns the response as a tree, which
     * carries any errors.
     */
    private static JsonNode select(String action, Long filter, Path... paths) throws Exception {
        Map<String, Object> command = new HashMap<>(Map.of("action", action,
                "entries", Stream.of(paths).map(p -> Map.of("type", "node", "path", TestService.treePath(p))).toList()));
        if (filter != null) {
            command.put("filterId", filter);
        }
        return service.mapper.readTree(service.post("local/selection", command).body());
    }

    /**
     * A recursive, case-sensitive wildcard filter named Photos; test 3 sends it again with *.txt
     * to edit the same filter.
     */
    private static Map<String, Object> nameFilter(String pattern) {
        return Map.of("@type", "name", "name", "Photos", "recursive", true,
                "pattern", Map.of("@type", "wildcard", "caseSensitive", true, "pattern", List.of(pattern)));
    }

    /**
     * Returns the first PROCESSING mount of the success, which holds the added and removed item
     * counts.
     */
    private static JsonNode backup() throws Exception {
        TaskResult result = service.runTask("backups", null);
        assertNull(result.getError(), () -> result.getError().getMessage());
        return service.mapper.valueToTree(result.getSuccess()).at("/mounts/PROCESSING/0");
    }

    @Test
    @Order(1)
    void exclusionsAndFolderFilterLeaveTheirFilesOut() throws Exception {
        a = Files.createDirectories(folder.resolve("data/a"));
        Files.createDirectories(a.resolve("sub"));
        b = Files.createDirectories(folder.resolve("data/b"));
        Files.writeString(a.resolve("keep.txt"), "keep");
        Files.writeString(a.resolve("junk.tmp"), "junk");
        Files.writeString(a.resolve("sub/x.tmp"), "x");
        Files.writeString(b.resolve("notes.txt"), "notes");
        Files.writeString(b.resolve("photo.jpg"), "jpeg data");
        Files.writeString(b.resolve("old.tmp"), "old");
        // Reads the current user exclusions and changes only the file exclusion fields, so the
        // other fields go back unchanged.
        ObjectNode user = (ObjectNode) service.read("exclusions", JsonNode.class).get("userExclusions");
        user.put("fileExclusionsEnabled", true).putArray("fileExclusions").add("*.tmp");
        assertEquals(200, service.put("exclusions/user", user).statusCode());
        filterId = service.mapper.readTree(service.post("filters", nameFilter("*.jpg")).body()).get("ruleId").asLong();
        // Both folders are included, then b is excluded through the filter, so only b's files
        // matching *.jpg are left out.
        select("include", null, a, b);
        assertTrue(select("exclude", filterId, b).path("errors").isEmpty());

        JsonNode mount = backup();
        // Only keep.txt and notes.txt remain: the .tmp files fall to the exclusion and photo.jpg
        // to the filter. Their sizes give 4 + 5 = 9 bytes.
        assertEquals(2, mount.get("addedItemCount").asInt(), mount.toString());
        JsonNode size = service.mapper.valueToTree(service.runTask("size", "").getSuccess()).at("/mounts/0");
        assertEquals("keep".length() + "notes".length(), size.get("totalSize").asLong(), size.toString());

        String listing = service.get("backups/dates?finalizePending=false").body();
        // Takes the first entry of the listing as the backup to browse.
        JsonNode last = service.mapper.valueToTree(service.awaitTask(listing).getSuccess()).get("backups").get(0);
        String date = last.get("date").asText();
        assertNull(service.runTask("backups/" + date + "/browse?backupType=ONLINE&backupPath="
                + last.get("path").asText(), Map.of()).getError());
        // Lists b's files inside the backup, using the type and path of the same entry.
        JsonNode files = service.mapper.readTree(service.post("backups/" + date + "/browse/local/files",
                Map.of("path", TestService.treePath(b), "backupType", last.get("type").asText(), "backupPath", last.get("path").asText())).body());
        List<String> names = files.findValuesAsText("name");
        assertTrue(names.contains("notes.txt") && !names.contains("photo.jpg") && !names.contains("old.tmp"),
                names.toString());
    }

    @Test
    @Order(2)
    void unknownFilterIsRefused() throws Exception {
        // No filter has id 999 here, and the error message must name it.
        JsonNode result = select("include", 999L, a);
        assertTrue(result.at("/errors/0/message").asText().contains("999"), result.toString());
    }

    @Test
    @Order(3)
    void editedFilterChangesTheNextBackup() throws Exception {
        // Editing answers 204 and swaps the pattern from *.jpg to *.txt on the same id.
        assertEquals(204, service.put("filters/" + filterId, nameFilter("*.txt")).statusCode());
        JsonNode mount = backup();
        // photo.jpg comes in, notes.txt goes.
        assertEquals(1, mount.get("addedItemCount").asInt(), mount.toString());
        assertEquals(1, mount.get("removedItemCount").asInt(), mount.toString());

        assertEquals(204, service.delete("filters/" + filterId).statusCode());
        // After deletion the selection model has no filters node at all.
        assertTrue(service.read("local?withOverrides=false", JsonNode.class).at("/selectionModel/filters").isMissingNode());
    }

    @Test
    @Order(4)
    void fullSystemBackupKeepsSystemMetadataInMeta() throws Exception {
        // Off Linux the test is skipped, not failed.
        assumeTrue(Platform.isLinux());
        assertEquals(200, service.post("fsr", Map.of("userModel", Map.of("enabled", true))).statusCode());
        // Keep the scan of the root small: every folder of the root is left out by the user.
        try (Stream<Path> roots = Files.list(Path.of("/"))) {
            select("exclude", null, roots.filter(Files::isDirectory).toArray(Path[]::new));
        }
        String id = service.post("backups", null).body();
        TaskResult result = service.awaitTask(id);
        assertNull(result.getError(), () -> result.getError().getMessage());
        String log = service.read("tasks/" + id + "/logs?limit=100000", JsonNode.class).toString();
        // The log must list both metadata files written under /meta: the Linux mount info and the
        // full system model.
        assertTrue(log.contains("/meta/linux_fsb/mountinfo") && log.contains("/meta/FsrModel.json"), log);
    }
}
