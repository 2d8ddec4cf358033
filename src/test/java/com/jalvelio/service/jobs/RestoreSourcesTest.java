package com.jalvelio.service.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.testing.StorageStandIn;
import com.jalvelio.testing.TestService;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Restores from the backups kept on disk, a local copy and a snapshot import, chosen by date as the
 * Restore tab does, and the selection report of a backup date; one backup with a local copy serves
 * them all.
 */
class RestoreSourcesTest {

    @TempDir
    static Path folder;
    /** The backed-up folder, the local copy folder and the backup's date. */
    private static Path source;
    private static Path copies;
    private static String date;
    private static StorageStandIn standIn;
    private static TestService service;

    @BeforeAll
    static void backUpWithLocalCopy() throws Exception {
        source = Files.createDirectories(folder.resolve("source"));
        Files.writeString(source.resolve("kept.txt"), "kept on disk");
        copies = Files.createDirectories(folder.resolve("local-copy"));
        standIn = new StorageStandIn(folder);
        service = standIn.startServiceWithAccount(folder.resolve("install"), "sources");
        service.includeFolder(source);
        ObjectNode localCopy = service.read("localcopy/model", ObjectNode.class);
        // The model is edited in place and sent back whole; the 200 check stops setup before any
        // backup runs without the copy enabled.
        assertEquals(200, service.put("localcopy/model", localCopy.put("enabled", true).put("path", copies.toString())).statusCode());
        TaskResult backup = service.runTask("backups", null);
        assertNull(backup.getError(), () -> backup.getError().getMessage());
        // The date comes from the Local entry, so every restore below names the backup by the
        // local copy's date.
        date = listed("Local").get("date").asText();
    }

    @AfterAll
    static void stop() throws Exception {
        TestService.closeAll(service, standIn);
    }

    /**
     * The listing route answers with a task id; awaiting it yields the list, and the first entry
     * of the given type is returned, or an AssertionError is thrown that names the whole list.
     */
    private static JsonNode listed(String type) throws Exception {
        String listing = service.get("backups/dates?finalizePending=false").body();
        JsonNode backups = service.mapper.valueToTree(service.awaitTask(listing).getSuccess()).get("backups");
        return StreamSupport.stream(backups.spliterator(), false).filter(backup -> backup.get("type").asText().equals(type))
                .findFirst().orElseThrow(() -> new AssertionError("no " + type + " backup in " + backups));
    }

    /**
     * As the Restore tab does: the backup by date and type (without its path), its preparation,
     * then a restore of the source folder to another folder.
     */
    private static void chooseBrowseRestore(String type, String listedType) throws Exception {
        // Only the path comes from the listing, while the date is the shared one, so both the
        // LOCAL and the SNAPSHOT restore must find a backup on that same date.
        String path = listed(listedType).get("path").asText();
        JsonNode contents = service.read("backups/" + date + "?backupType=" + type, JsonNode.class);
        // The contents response must have a local section before browsing is attempted.
        assertTrue(contents.has("local"), contents.toString());
        String query = "?backupType=" + type + "&backupPath=" + path;
        // The browse task runs with an empty body and must finish without an error before the
        // restore starts.
        assertNull(service.runTask("backups/" + date + "/browse" + query, Map.of()).getError());
        Path target = Files.createDirectories(folder.resolve("restored-" + type));
        // A single inclusion node with an empty name, under the user layer, selects the whole
        // backup.
        Map<String, Object> selection = Map.of("version", 2, "layers", List.of(Map.of("id", "USER", "rule", "INHERITED",
                "nodes", List.of(Map.of("@type", "node", "name", "", "rule", "INCLUSION")))));
        TaskResult result = service.runTask("restore/" + date + "/alternate" + query + "&restorePath=" + target + "&foldersMode=FULL", selection);
        assertNull(result.getError(), () -> result.getError().getMessage());
        // The restore recreates the source path under the target, dropping only its root, so
        // kept.txt is looked up there.
        assertArrayEquals(Files.readAllBytes(source.resolve("kept.txt")),
                Files.readAllBytes(target.resolve(folder.getRoot().relativize(source)).resolve("kept.txt")));
    }

    @Test
    void localCopyChosenByDateIsRestored() throws Exception {
        chooseBrowseRestore("LOCAL", "Local");
    }

    /**
     * The import folder holds the local copy's backups as a snapshot export lays them out.
     */
    @Test
    void snapshotImportIsListedAndRestored() throws Exception {
        Path imported = folder.resolve("import");
        // Files.walk yields the copy folder first and each parent before its children; the folder
        // itself relativizes to an empty path, so the first copy creates the import folder, and
        // every directory exists before the files inside it are copied.
        try (var files = Files.walk(copies)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, imported.resolve(copies.relativize(file).toString()));
            }
        }
        Map<String, Object> model = Map.of("enabled", true, "path", imported.toString(), "networkPath", false, "credentialsEnabled", false);
        // The import is registered with no network path and no credentials before the helper looks
        // for a Snapshot entry in the listing.
        assertEquals(200, service.put("snapshot/import", model).statusCode());
        chooseBrowseRestore("SNAPSHOT", "Snapshot");
    }

    @Test
    void reportOfABackupDateIsWritten() throws Exception {
        // The body of the post's response is the report task's id.
        String task = service.post("report/selection", Map.of("backupDate", date, "liveReport", false)).body();
        TaskResult result = service.awaitTask(task);
        assertNull(result.getError(), () -> result.getError().getMessage());
        // The status names the section it prepares last.
        assertEquals("Selection report preparing: Local selection",
                service.read("tasks/" + task + "/status", JsonNode.class).at("/value/statusString").asText());
        // binaryValue gives the bytes of the content field, decoding base64 when the field is
        // text.
        byte[] zip = service.mapper.valueToTree(result.getSuccess()).get("content").binaryValue();
        // The UI writes each entry into the chosen folder without making folders, as for the live report.
        boolean html = false;
        try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // The && short-circuits, so only entries whose names end in .html are read;
            // getNextEntry skips the unread rest of the others.
            for (var entry = entries.getNextEntry(); entry != null; entry = entries.getNextEntry()) {
                assertFalse(entry.getName().contains("/"), entry.getName());
                html |= entry.getName().endsWith(".html") && new String(entries.readAllBytes()).contains("selection report");
            }
        }
        assertTrue(html);
    }
}
