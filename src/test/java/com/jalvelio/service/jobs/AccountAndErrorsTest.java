package com.jalvelio.service.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvelio.service.web.LocalWebServer;
import com.jalvelio.testing.StorageStandIn;
import com.jalvelio.testing.TestService;

import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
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
 * The account's limit, a reconnect that restores the configuration of the account's last backup,
 * the API browser's page and the service's error answers, against the storage platform stand-in
 * and one service.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AccountAndErrorsTest {

    @TempDir
    static Path folder;
    private static StorageStandIn standIn;
    private static TestService service;

    @BeforeAll
    static void start() throws Exception {
        standIn = new StorageStandIn(folder);
        service = standIn.startService(folder.resolve("install"));
    }

    @AfterAll
    static void stop() throws Exception {
        TestService.closeAll(service, standIn);
    }

    /**
     * Reads at most 200 INFO entries from the start and joins their messages into one string to
     * search; the same string serves as the failure message.
     */
    private static String taskLog(String id) throws Exception {
        return service.read("tasks/" + id + "/logs?level=INFO&from=0&limit=200", JsonNode.class)
                .findValuesAsText("message").toString();
    }

    @Test
    @Order(1)
    void accountKeepsItsLimit() throws Exception {
        // The response body is the task id; it is awaited, and the id is shown if the task ends
        // with an error.
        String id = service.post("account/create", standIn.accountRequest("errors")).body();
        assertNull(service.awaitTask(id).getError(), id);
        // The stand-in gives new accounts 10 GB; the account page reads the limit in MB.
        assertEquals("10240", service.read("settings", Map.class).get("backup.account.limit"));
        assertTrue(taskLog(id).contains("Retrieving account settings from default storage server 127.0.0.1"), taskLog(id));
    }

    /**
     * Posts one selection change for a single node given by its tree path; anything but 200 fails
     * the caller.
     */
    private static void select(String action, Path folder) throws Exception {
        assertEquals(200, service.post("local/selection", Map.of("action", action,
                "entries", List.of(Map.of("type", "node", "path", TestService.treePath(folder))))).statusCode());
    }

    @Test
    @Order(2)
    void reconnectRestoresTheConfigurationOfTheLastBackup() throws Exception {
        // The snapshot of the local selection taken here, with the kept folder included, is what
        // the restore must bring back.
        Path kept = Files.createDirectories(folder.resolve("kept"));
        Files.writeString(kept.resolve("a.txt"), "a");
        select("include", kept);
        JsonNode backedUp = service.read("local", JsonNode.class);
        assertNull(service.runTask("backups", null).getError());

        // Changes the selection so that it differs from the snapshot until the configuration is
        // restored.
        select("exclude", kept);
        select("include", folder.resolve("install"));
        // A machine that reconnects has no backup history: the configuration comes from the platform.
        Path history = service.installDir.resolve("data").resolve("data").resolve("history");
        // Reverse order puts each path after its folder's path, so files are deleted before the
        // folders that contain them.
        try (Stream<Path> files = Files.walk(history)) {
            for (Path file : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(file);
            }
        }
        Map<String, Object> request = standIn.accountRequest("errors");
        // Asks the reconnect to restore the configuration as well as reconnect.
        request.put("restoreWorkspace", true);
        String id = service.post("account/reconnect", request).body();
        assertNull(service.awaitTask(id).getError(), id);
        assertTrue(taskLog(id).contains("Configuration restored from the backup of"), taskLog(id));
        // The kept selection is read anew once the model monitor sees the restored file.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!backedUp.equals(service.read("local", JsonNode.class)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertEquals(backedUp, service.read("local", JsonNode.class));
    }

    @Test
    @Order(3)
    void apiBrowserListsTheRoutes() throws Exception {
        // The API browser page must load, and the generated API description must list the
        // reconnect route.
        var page = service.get("swagger-ui/index.html");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("swagger-ui"), page.body());
        assertTrue(service.get("v3/api-docs").body().contains("\"/account/reconnect\""));
    }

    @Test
    @Order(4)
    void errorsAnswerTheirStatus() throws Exception {
        assertEquals(400, service.get("account/validate-server").statusCode());
        assertEquals(404, service.get("no/such/route").statusCode());
        assertEquals(400, service.putRaw("settings/log.deleteold", "\"maybe\"").statusCode());
        assertEquals(400, service.put("settings", Map.of("wib.type", "FULL")).statusCode());
        assertEquals(400, service.get("account/validate-server?server=a:b:c").statusCode());
        assertEquals(204, service.get("account/validate-server?server=" + standIn.address()).statusCode());
        // The password to check goes in a form body, as the UI sends it, not in the address.
        HttpRequest.Builder password = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + service.port()
                + LocalWebServer.CONTEXT_PATH + "/account/validate-password")).header("Content-Type", "application/x-www-form-urlencoded");
        // A wrong password gives 400, and password1 gives 204.
        assertEquals(400, service.send(password.POST(HttpRequest.BodyPublishers.ofString("password=other"))).statusCode());
        assertEquals(204, service.send(password.POST(HttpRequest.BodyPublishers.ofString("password=password1"))).statusCode());
        // "nosuch", as a log id names a log file
        assertEquals(404, service.delete("log/bm9zdWNo").statusCode());
        // A range request for the content of a log that does not exist must still answer 404.
        assertEquals(404, service.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + service.port()
                + LocalWebServer.CONTEXT_PATH + "/log/bm9zdWNo/content/FULL")).header("Range", "0-10")).statusCode());
    }
}
