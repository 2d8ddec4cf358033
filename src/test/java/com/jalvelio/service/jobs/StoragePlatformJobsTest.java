/*
 * Walks one service through account creation, a first backup, listing and browsing it, a partial
 * restore, sizing, a cancelled backup and a local copy, in the order that @Order sets. start
 * launches the service without an account, and createAccount makes the account that every later
 * test relies on. backupFolder sets the static source field and backupListedAndBrowsable sets the
 * static backup field, and the later tests read both. node and item build the selection tree that
 * the partial restore posts.
 */
package com.jalvelio.service.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvelio.dto.account.AccountDto;
import com.jalvelio.dto.tasks.CreateAccountSuccess;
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
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs that go through the storage platform, in the order a user meets them, against the
 * stand-in (stubs/storage-platform) and one service: each test starts from the state the one
 * before it left.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StoragePlatformJobsTest {

    @TempDir
    static Path folder;
    private static StorageStandIn standIn;
    private static TestService service;
    private static Path source;
    /** The backup made by backupFolder: its date and its path, as the restore list gives them. */
    private static JsonNode backup;

    @BeforeAll
    static void start() throws Exception {
        standIn = new StorageStandIn(folder);
        Path installDir = folder.resolve("install");
        service = standIn.startService(installDir);
    }

    @AfterAll
    static void stop() throws Exception {
        TestService.closeAll(service, standIn);
    }

    @Test
    @Order(1)
    void createAccount() throws Exception {
        Map<String, Object> request = standIn.accountRequest("jobs");
        // The same helper is called again for the second attempt, so the valid request does not
        // carry the wrong key put into this map.
        request.put("groupCreateKey", "wrong");
        TaskResult refused = service.runTask("account/create", request);
        assertNull(refused.getSuccess());
        assertNotNull(refused.getError());

        TaskResult result = service.runTask("account/create", standIn.accountRequest("jobs"));
        assertNull(result.getError(), () -> result.getError().getMessage());
        CreateAccountSuccess created = (CreateAccountSuccess) result.getSuccess();
        AccountDto account = service.read("account", AccountDto.class);
        // The id the service reports for its account must equal the guid that the create task
        // returned.
        assertEquals(created.getAccountGuid(), account.getId());
        assertEquals("jobs", account.getName());
        assertFalse(account.isRegistered());
        // Any 2xx status passes for key1, while a different key must give exactly 400.
        assertTrue(service.get("account/validate-encryptionKey?key=key1").statusCode() / 100 == 2);
        assertEquals(400, service.get("account/validate-encryptionKey?key=other").statusCode());
    }


    private static Map<String, Object> node(String name, String rule, Object... children) {
        // Map.of and List.of reject nulls, so every name, rule and child must be non-null; an
        // empty children list is allowed.
        return Map.of("@type", "node", "name", name, "rule", rule, "children", List.of(children));
    }

    private static Map<String, Object> item(String name) {
        return Map.of("@type", "item", "name", name, "rule", "INCLUSION");
    }

    @Test
    @Order(2)
    void backupFolder() throws Exception {
        // source first points at sub so that small.bin is written there; it is then reset to its
        // parent before the folder is included.
        source = Files.createDirectories(folder.resolve("source").resolve("sub"));
        Random random = new Random(1);
        byte[] large = new byte[300_000];
        random.nextBytes(large);
        Files.write(source.getParent().resolve("large.bin"), large);
        Files.writeString(source.getParent().resolve("note.txt"), "note");
        // empty.txt has zero bytes but is still one of the four added items checked below:
        // large.bin, note.txt, empty.txt and sub/small.bin.
        Files.write(source.getParent().resolve("empty.txt"), new byte[0]);
        byte[] small = new byte[20_000];
        random.nextBytes(small);
        Files.write(source.resolve("small.bin"), small);
        source = source.getParent();
        service.includeFolder(source);

        TaskResult result = service.runTask("backups", null);
        assertNull(result.getError(), () -> result.getError().getMessage());
        JsonNode processed = service.mapper.valueToTree(result.getSuccess()).at("/mounts/PROCESSING/0");
        assertEquals(4, processed.get("addedItemCount").asInt(), processed.toString());
    }

    @Test
    @Order(3)
    void backupListedAndBrowsable() throws Exception {
        String listing = service.get("backups/dates?finalizePending=false").body();
        JsonNode backups = service.mapper.valueToTree(service.awaitTask(listing).getSuccess()).get("backups");
        // This backup is the only one so far, so the listing has exactly one entry, which is saved
        // for the restore.
        assertEquals(1, backups.size(), backups.toString());
        backup = backups.get(0);
        String date = backup.get("date").asText();
        String query = "?backupType=ONLINE&backupPath=" + backup.get("path").asText();

        assertNull(service.runTask("backups/" + date + "/browse" + query, Map.of()).getError());
        // The files route takes the source as the list of path parts from treePath; name fields
        // are gathered from anywhere in the response.
        JsonNode files = service.mapper.readTree(service.post("backups/" + date + "/browse/local/files",
                Map.of("path", TestService.treePath(source), "backupType", backup.get("type").asText(),
                        "backupPath", backup.get("path").asText())).body());
        List<String> names = files.findValuesAsText("name");
        assertTrue(names.containsAll(List.of("large.bin", "note.txt", "empty.txt", "sub")), names.toString());
    }

    @Test
    @Order(4)
    void restoreTwoFilesElsewhere() throws Exception {
        Path target = Files.createDirectories(folder.resolve("restored"));
        // The tree is built from the innermost node outward. For a source path of three parts, i =
        // 2 wraps sub together with large.bin into the source node, and i = 1 and then i = 0 each
        // wrap the tree in one ancestor node.
        Object selectionTree = node("sub", "INHERITED", item("small.bin"));
        List<String> path = TestService.treePath(source);
        for (int i = path.size() - 1; i >= 0; i--) {
            selectionTree = i == path.size() - 1
                    ? node(path.get(i), "INHERITED", item("large.bin"), selectionTree)
                    : node(path.get(i), "INHERITED", selectionTree);
        }
        Map<String, Object> selection = Map.of("version", 2, "layers",
                List.of(Map.of("id", "USER", "rule", "INHERITED", "nodes", List.of(selectionTree))));

        TaskResult result = service.runTask("restore/" + backup.get("date").asText() + "/alternate?backupType=ONLINE"
                + "&backupPath=" + backup.get("path").asText() + "&restorePath=" + target + "&foldersMode=FULL", selection);
        assertNull(result.getError(), () -> result.getError().getMessage());
        Path restored = target.resolve(folder.getRoot().relativize(source));
        assertArrayEquals(Files.readAllBytes(source.resolve("large.bin")), Files.readAllBytes(restored.resolve("large.bin")));
        assertArrayEquals(Files.readAllBytes(source.resolve("sub/small.bin")), Files.readAllBytes(restored.resolve("sub/small.bin")));
        // note.txt was not selected, so it must not be restored.
        assertFalse(Files.exists(restored.resolve("note.txt")));
    }

    @Test
    @Order(5)
    void sizeOfTheSelection() throws Exception {
        TaskResult result = service.runTask("size", "");
        assertNull(result.getError(), () -> result.getError().getMessage());
        JsonNode mount = service.mapper.valueToTree(result.getSuccess()).at("/mounts/0");
        // The expected total adds up the file sizes: 300,000 for large.bin, 4 for note.txt, 0 for
        // empty.txt and 20,000 for small.bin.
        assertEquals(300_000 + 4 + 20_000, mount.get("totalSize").asLong(), mount.toString());
    }

    @Test
    @Order(6)
    void cancelledBackupEndsCancelledWithItsLog() throws Exception {
        String id = service.post("backups", null).body();
        // The cancel request goes out right after the backup is posted; it must be accepted, and
        // the task must then end with exit code 21.
        assertEquals(200, service.post("tasks/" + id + "/cancel", "").statusCode());
        TaskResult result = service.awaitTask(id);
        assertEquals(21, result.getError().getExitCode());

        JsonNode log = service.read("tasks/" + id + "/logs?level=ERROR&from=0&limit=100", JsonNode.class);
        // The cancelled task's log must hold exactly one error entry, and the general log must
        // include a BACKUP entry.
        assertEquals(1, log.get("entries").size(), log.toString());
        JsonNode logs = service.read("log", JsonNode.class);
        assertTrue(logs.findValuesAsText("type").contains("BACKUP"), logs.toString());
    }

    @Test
    @Order(7)
    void localCopyReceivesTheNextBackup() throws Exception {
        Path copies = Files.createDirectories(folder.resolve("local-copy"));
        JsonNode model = service.read("localcopy/model", JsonNode.class);
        ((com.fasterxml.jackson.databind.node.ObjectNode) model).put("enabled", true).put("path", copies.toString());
        assertEquals(200, service.put("localcopy/model", model).statusCode());

        TaskResult result = service.runTask("backups", null);
        assertNull(result.getError(), () -> result.getError().getMessage());
        try (var files = Files.walk(copies)) {
            // A file ending in .layout anywhere under the copy folder shows that the copy was
            // written.
            assertTrue(files.anyMatch(file -> file.getFileName().toString().endsWith(".layout")));
        }
        String listing = service.get("backups/dates?finalizePending=false").body();
        JsonNode backups = service.mapper.valueToTree(service.awaitTask(listing).getSuccess()).get("backups");
        assertTrue(backups.findValuesAsText("type").contains("Local"), backups.toString());
    }
}
