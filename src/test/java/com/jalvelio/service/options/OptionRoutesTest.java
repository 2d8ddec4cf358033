/*
 * Checks the routes behind the options pages and the backup selection tabs against one service
 * that is started once for the whole class. Most tests follow the same pattern. They GET a page's
 * model, change some fields, and send it back by POST or PUT. They then read it again to confirm
 * the change was stored, and send a bad value to see it refused with a 4xx status. Because all
 * tests share the service, anything one test saves is still stored for the tests that run after
 * it.
 */
package com.jalvelio.service.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.jalvelio.testing.TestService;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The routes the options pages and the backup selection tabs read and write: a change saved
 * through a page's route reads back when the page opens again, and a value the page refuses
 * answers 4xx. One service, no account.
 */
class OptionRoutesTest {

    /**
     * Static, so one temporary folder serves every test in the class. The installation and the
     * extra folders the tests create (copies, export, selected) all live under it.
     */
    @TempDir
    static Path folder;
    /**
     * Shared by every test, so routes written by one test keep their values for any test JUnit
     * runs later.
     */
    private static TestService service;

    @BeforeAll
    static void start() throws Exception {
        // The installation goes in a subfolder so that the folders the tests create sit beside it
        // rather than inside it.
        service = new TestService(folder.resolve("install"));
    }

    @AfterAll
    static void stop() throws Exception {
        // closeAll skips null, so if start failed before assigning the service, this does not add
        // a NullPointerException on top of the real failure.
        TestService.closeAll(service);
    }

    /**
     * TestService.read fails unless the route answers 200. The cast expects a JSON object, so a
     * route that answers an array would throw ClassCastException here.
     */
    private static ObjectNode read(String path) throws Exception {
        return (ObjectNode) service.read(path, JsonNode.class);
    }

    /**
     * The response body becomes the failure message, so an unexpected status also shows the
     * server's own error text.
     */
    private static void assertStatus(int expected, HttpResponse<String> response) {
        assertEquals(expected, response.statusCode(), response.body());
    }

    @Test
    void emailSettingsSaveAndTestMailReachesTheServer() throws Exception {
        // A real SMTP server on a free loopback port gives the test mail somewhere to arrive, so
        // delivery can be counted.
        GreenMail smtp = new GreenMail(new ServerSetup(TestService.freePort(), "127.0.0.1", "smtp"));
        smtp.start();
        try {
            // Starting from the stored model keeps every field the test does not set at the
            // service's own value.
            ObjectNode model = read("notifications/email");
            model.put("server", "127.0.0.1").put("port", smtp.getSmtp().getPort()).put("to", "admin@example.com");
            assertStatus(200, service.post("notifications/email/test", model));
            assertEquals(1, smtp.getReceivedMessages().length);
            assertEquals("admin@example.com", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());

            // The count stays at 1 until the next test send brings it to 2, which shows that
            // saving the settings sends no mail.
            assertStatus(200, service.post("notifications/email", model));
            assertEquals("127.0.0.1", read("notifications/email").get("server").asText());

            // Stored credentials do not sign in while authentication is off.
            model.put("useAuth", false).putObject("authentication").putObject("credentials")
                    .put("username", "admin").put("password", "secret");
            assertStatus(200, service.post("notifications/email/test", model));
            assertEquals(2, smtp.getReceivedMessages().length);

            // With an empty recipient the send is refused with 400, and the count stays at 2. So
            // the refusal happens before any mail goes out.
            model.put("to", "");
            assertStatus(400, service.post("notifications/email/test", model));
            assertEquals(2, smtp.getReceivedMessages().length);
        } finally {
            // Runs even when an assertion fails, so the SMTP server's port and threads are
            // released for the other tests.
            smtp.stop();
        }
    }

    @Test
    void scriptsOnlyFromTheScriptsFolder() throws Exception {
        ObjectNode model = read("scripts");
        // Path.resolve keeps an absolute scriptDirectoryPath as it is and places a relative one
        // under the installation.
        Path scriptsDir = service.installDir.resolve(model.get("scriptDirectoryPath").asText());
        // putObject replaces any existing backup object, so the request carries only this pre step
        // under backup.
        ObjectNode pre = model.putObject("backup").putObject("pre").put("enabled", true).put("abortOnError", false);
        // A command outside the scripts folder is refused with 400.
        pre.put("command", "/bin/true");
        assertStatus(400, service.post("scripts", model));

        pre.put("command", scriptsDir.resolve("pre.sh").toString());
        assertStatus(200, service.post("scripts", model));
        // Compares JSON text nodes, so the stored command must match the sent string exactly.
        assertEquals(pre.get("command"), read("scripts").at("/backup/pre/command"));
    }

    @Test
    void localCopyFolderSavedAndUnusableFolderRefused() throws Exception {
        ObjectNode model = read("localcopy/model");
        Path target = Files.createDirectories(folder.resolve("copies"));
        model.put("enabled", true).put("path", target.toString()).put("copiesToKeep", 3);
        // The validate route answers 204 with no body. The PUT that follows is what stores the
        // model.
        assertStatus(204, service.post("localcopy/model/validate", model));
        assertStatus(200, service.put("localcopy/model", model));
        ObjectNode saved = read("localcopy/model");
        assertEquals(target.toString(), saved.get("path").asText());
        assertEquals(3, saved.get("copiesToKeep").asInt());

        // Only validated, never sent by PUT, so the stored model keeps the absolute folder that
        // was saved above.
        model.put("path", "relative/copies");
        assertStatus(400, service.post("localcopy/model/validate", model));
    }

    @Test
    void userExclusionsSavedAndEmptyPatternRefused() throws Exception {
        ObjectNode user = (ObjectNode) read("exclusions").get("userExclusions");
        // putArray replaces the list, so the stored file exclusions become exactly ["*.tmp"].
        user.put("fileExclusionsEnabled", true).putArray("fileExclusions").add("*.tmp");
        assertStatus(200, service.put("exclusions/user", user));
        assertEquals("*.tmp", read("exclusions").at("/userExclusions/fileExclusions/0").asText());

        user.putArray("fileExclusions").add("");
        // With validateOnly=true the list holding only an empty pattern is refused. The read below
        // still finds "*.tmp", so the refused list was not stored.
        assertStatus(400, service.put("exclusions/user?validateOnly=true", user));
        assertEquals("*.tmp", read("exclusions").at("/userExclusions/fileExclusions/0").asText());
    }

    @Test
    void throttleTimetableSaved() throws Exception {
        // Built from scratch instead of read from the route. speedLimitId 1 ties the Monday–Friday
        // slot to the limit whose id is 1.
        Map<String, Object> schedule = Map.of(
                "speedLimits", List.of(Map.of("id", 1, "speed", 65536)),
                "timeSlots", List.of(Map.of("startDay", "MONDAY", "endDay", "FRIDAY", "startTime", "09:00:00",
                        "endTime", "17:00:00", "speedLimitId", 1)));
        assertStatus(200, service.post("throttle", schedule));
        ObjectNode saved = read("throttle");
        assertEquals(65536, saved.at("/speedLimits/0/speed").asLong());
        assertEquals("MONDAY", saved.at("/timeSlots/0/startDay").asText());
    }

    @Test
    void proxySaved() throws Exception {
        ObjectNode model = read("proxy");
        model.put("enabled", true).put("protocol", "HTTP").put("hostname", "proxy.example.com").put("port", 3128);
        assertStatus(200, service.put("proxy", model));
        ObjectNode saved = read("proxy");
        assertEquals("proxy.example.com", saved.get("hostname").asText());
        assertEquals(3128, saved.get("port").asInt());
    }

    @Test
    void remoteAccessSavedButNotLicensed() throws Exception {
        ObjectNode model = read("remote");
        model.put("remoteManagementEnabled", true);
        // The flag is stored even though no account exists. The license route below answers the
        // bare text false.
        assertStatus(200, service.put("remote", model));
        assertTrue(read("remote").get("remoteManagementEnabled").asBoolean());
        assertEquals("false", service.get("remote/license").body());
    }

    @Test
    void advancedPageServiceHeapAndSnapshotProviderSaved() throws Exception {
        assertStatus(200, service.put("service/settings", Map.of("memory", 2048)));
        assertEquals(2048, read("service/settings").get("memory").asInt());
        // 2048 is accepted and 50000 is refused with 400. The test does not read back what is
        // stored after the refusal.
        assertStatus(400, service.put("service/settings", Map.of("memory", 50000)));

        // Read as a raw List. The test only requires "lvm" to be among the names.
        assertTrue(service.read("volsnap/providers", List.class).contains("lvm"));
        assertStatus(200, service.put("volsnap/model", Map.of("enabled", true, "defaultProvider", "lvm")));
        // The chosen provider reads back under defaultProviderAnnotation/storedValue, not under
        // the defaultProvider name it was sent as.
        assertEquals("lvm", read("volsnap/model").at("/defaultProviderAnnotation/storedValue").asText());
    }

    @Test
    void windowsOnlyFeaturesAnswerNotSupported() throws Exception {
        for (String feature : List.of("vss", "vss/cbt", "wib", "sql", "exchange", "hyperv", "systemstate", "fsr")) {
            // The feature name is the failure message, so it identifies which route answered
            // wrongly. A null or missing answer also fails, because it is not Boolean.FALSE.
            assertEquals(Boolean.FALSE, service.read(feature + "/supported", Boolean.class), feature);
        }
        // This route answers an object rather than a bare Boolean, so the flag is read from its
        // supported field.
        assertFalse(service.read("vss/generic/status", JsonNode.class).get("supported").asBoolean());
    }

    @Test
    void nameFilterAddedAndNamelessRefused() throws Exception {
        // "@type" picks the kind of filter, and the nested pattern carries its own "@type" as
        // well.
        Map<String, Object> filter = Map.of("@type", "name", "name", "Logs", "recursive", true,
                "pattern", Map.of("@type", "wildcard", "caseSensitive", true, "pattern", List.of("*.log")));
        assertStatus(200, service.post("filters", filter));
        // findValuesAsText collects "name" fields at any depth under the filters node.
        assertTrue(read("filters").get("filters").findValuesAsText("name").contains("Logs"));

        Map<String, Object> nameless = Map.of("@type", "name", "name", "", "recursive", true,
                "pattern", Map.of("@type", "wildcard", "caseSensitive", true, "pattern", List.of("*.log")));
        // Integer division accepts any 4xx: both 400 / 100 and 422 / 100 give 4.
        assertEquals(4, service.post("filters", nameless).statusCode() / 100);
    }

    @Test
    void localSelectionKeptAndFoldersBrowsable() throws Exception {
        Path selected = Files.createDirectories(folder.resolve("selected"));
        Files.writeString(selected.resolve("a.txt"), "a");
        // Same shape as TestService.treePath. "" stands for the root, then one entry per name, so
        // /tmp/x/selected becomes ["", "tmp", "x", "selected"].
        List<String> path = new java.util.ArrayList<>(List.of(""));
        selected.forEach(name -> path.add(name.toString()));
        assertStatus(200, service.post("local/selection", Map.of("action", "include",
                "entries", List.of(Map.of("type", "node", "path", path)))));
        assertTrue(service.get("local").body().contains(selected.getFileName().toString()));

        // The folder's path string goes unchanged into the id query parameter.
        JsonNode files = service.read("browse/files?id=" + selected, JsonNode.class);
        assertTrue(files.toString().contains("a.txt"), files.toString());
    }

    @Test
    void snapshotExportFolderSaved() throws Exception {
        ObjectNode model = read("snapshot/export");
        Path target = Files.createDirectories(folder.resolve("export"));
        model.put("enabled", true).put("path", target.toString());
        assertStatus(200, service.put("snapshot/export", model));
        assertEquals(target.toString(), read("snapshot/export").get("path").asText());
    }

    @Test
    void backupScheduleSaved() throws Exception {
        // The daily entry is disabled but keeps its time. Monday's two times keep their order, so
        // index 1 below is "17:00:00".
        Map<String, Object> schedule = Map.of("daily", Map.of("enabled", false, "time", "07:30:00"),
                "advanced", Map.of("enabled", true, "times", Map.of("MONDAY", List.of("08:30:00", "17:00:00"))));
        assertStatus(200, service.put("schedule", schedule));
        ObjectNode saved = read("schedule");
        assertEquals("07:30:00", saved.at("/daily/time").asText());
        assertEquals("17:00:00", saved.at("/advanced/times/MONDAY/1").asText(), saved.toString());
    }

    @Test
    void loggingPageDeletesOldLogs() throws Exception {
        // The logs folder is created by TestService under the installation.
        Path logs = service.installDir.resolve("logs");
        // A fixed, long-past timestamp in the name makes this log older than any 30-day limit. The
        // next file uses the current time in the same yyyyMMddHHmmss form.
        Path old = Files.writeString(logs.resolve("Backup20200101000000.log"), "old");
        Path recent = Files.writeString(logs.resolve(
                "Backup" + java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(java.time.LocalDateTime.now()) + ".log"),
                "recent");
        assertTrue(service.read("log", JsonNode.class).findValuesAsText("name").contains("Backup20200101000000.log"));

        // runTask waits until the task completes. A null error means the deletion finished without
        // failure.
        assertEquals(null, service.runTask("log/deletion", Map.of("olderThanDays", 30)).getError());
        assertFalse(Files.exists(old));
        assertTrue(Files.exists(recent));
        // Sent with plain post rather than runTask, because runTask throws on any status other
        // than 200, and here 400 is the expected answer.
        assertEquals(400, service.post("log/deletion", Map.of("olderThanDays", 0)).statusCode());
    }
}
