/*
 * Starts one service with no account over an install folder seeded with leftovers, then checks in
 * a fixed order what it does in the background. The checks cover filters migrated at start, the
 * tunnel manager's first message, account properties published to the platform, a clean-up task
 * that deletes the leftovers, and update check, download and install answered from files in
 * standIn.dataDir. The order annotations matter because later tests depend on the account created
 * in test 2. start() attaches a Log4j appender to the tunnel manager's logger before creating the
 * service, so the message logged at start lands in tunnelLog.
 */
package com.jalvelio.service.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvelio.dto.tasks.CleanupSuccess;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatusList;
import com.jalvelio.dto.tasks.TaskStatusListEntry;
import com.jalvelio.dto.tasks.UpdateCheckSuccess;
import com.jalvelio.testing.StorageStandIn;
import com.jalvelio.testing.TestService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The service's own background work, against one service and the storage platform stand-in: what
 * runs at start, the account properties, the periodic clean-up and the update check.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BackgroundWorkTest {

    @TempDir
    static Path folder;
    private static StorageStandIn standIn;
    private static TestService service;
    private static Path installDir;
    /**
     * The appender adds to this list from whichever thread logs, so it is a thread-safe list.
     */
    private static final List<String> tunnelLog = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        standIn = new StorageStandIn(folder);
        installDir = folder.resolve("install");
        standIn.trustIn(installDir);
        // Left by earlier versions: filters, a Java runtime and a downloaded update.
        Files.writeString(Files.createDirectories(installDir.resolve("config")).resolve("filters.properties"),
                "Temporary\\ files=*.tmp;*.temp\n");
        // An empty runtime folder, and below it an update folder; test 3 expects the clean-up to
        // remove both.
        Files.createDirectories(installDir.resolve("jre1.8.0").resolve("bin"));
        Files.createDirectories(installDir.resolve("data/data/update/package"));
        // The tunnel manager's messages, which the service logs at INFO.
        LoggerContext logs = (LoggerContext) LogManager.getContext(false);
        // Named tunnel, with no filter or layout; true makes it ignore exceptions. It must be
        // started before it receives events.
        AbstractAppender appender = new AbstractAppender("tunnel", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                tunnelLog.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        // additive false keeps these events away from the parent loggers' appenders.
        LoggerConfig tunnel = new LoggerConfig("com.jalvelio.network.PlatformTunnelManager", Level.INFO, false);
        tunnel.addAppender(appender, Level.INFO, null);
        logs.getConfiguration().addLogger(tunnel.getName(), tunnel);
        // Without updateLoggers, existing loggers keep the old configuration and tunnelLog stays
        // empty.
        logs.updateLoggers();
        // Created only now, after the appender is in place, so the message logged at start is
        // caught.
        service = new TestService(installDir);
    }

    @AfterAll
    static void stop() throws Exception {
        TestService.closeAll(service, standIn);
    }

    /**
     * Polls every 250 ms until condition yields a value, and fails with what as its message once
     * 60 s have passed. The deadline is checked after each poll, so a value found just before it
     * still counts.
     */
    private static <T> T await(String what, Supplier<Optional<T>> condition) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (true) {
            Optional<T> value = condition.get();
            if (value.isPresent()) {
                return value.get();
            }
            assertTrue(System.nanoTime() < deadline, what);
            Thread.sleep(250);
        }
    }

    /**
     * Reads Properties from the first account folder the platform wrote; this class creates only
     * one account. path gives a missing node rather than null, so has() and textValue() are safe
     * to call. Any failure is rethrown as AssertionError so the method works inside lambdas.
     */
    private static JsonNode platformProperties() {
        try (var accounts = Files.list(standIn.dataDir.resolve("accounts"))) {
            Path account = accounts.findFirst().orElseThrow().resolve("account.json");
            return service.mapper.readTree(account.toFile()).path("Properties");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    @Order(1)
    void startMigratesLegacyFiltersAndStartsTheTunnelManager() throws Exception {
        // Migration deletes the properties file and stores its entry as a filter: the key with its
        // escaped space becomes the name, and the semicolon list becomes the patterns.
        assertFalse(Files.exists(installDir.resolve("config/filters.properties")));
        JsonNode filter = service.mapper.readTree(service.get("filters").body()).at("/filters/0");
        assertEquals("Temporary files", filter.path("name").asText());
        assertEquals("[\"*.tmp\",\"*.temp\"]", filter.at("/pattern/pattern").toString());
        // No account yet: the manager refuses before it comes to the licence.
        assertEquals(List.of("Remote tunnel disabled no account"), tunnelLog);
    }

    @Test
    @Order(2)
    void accountPropertiesReachThePlatform() throws Exception {
        TaskResult created = service.runTask("account/create", standIn.accountRequest("background"));
        assertNull(created.getError(), () -> created.getError().getMessage());
        // Publishing happens in the background after the account is created, so the properties are
        // polled for.
        await("host name and MAC", () -> Optional.of(platformProperties()).filter(p -> p.has("hostname")
                && p.has("hardware.address")));

        assertEquals(200, service.put("schedule", Map.of("daily", Map.of("enabled", true, "time", "23:45:00"),
                "advanced", Map.of("enabled", false))).statusCode());
        String next = await("next backup time", () -> Optional.ofNullable(
                platformProperties().path("next.backup.time").textValue()));
        // Only the end of the published value is checked, so any date before it passes.
        assertTrue(next.endsWith("23:45Z"), next);
    }

    @Test
    @Order(3)
    void cleanupRunsAsATaskOnceTheAccountExists() throws Exception {
        // The service starts the clean-up itself, so the test finds its id by prefix in the task
        // list.
        String id = await("a clean-up task", () -> {
            try {
                return service.read("tasks", TaskStatusList.class).getTasks().stream()
                        .map(TaskStatusListEntry::getId).filter(task -> task.startsWith("CleanupTask-")).findFirst();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        TaskResult result = service.awaitTask(id);
        // instanceof is also false for a null success; the message then shows the error.
        assertTrue(result.getSuccess() instanceof CleanupSuccess, () -> String.valueOf(result.getError()));
        assertFalse(Files.exists(installDir.resolve("jre1.8.0")));
        assertFalse(Files.exists(installDir.resolve("data/data/update")));
        // The clean-up's account lookup brought the account server.
        assertEquals(standIn.address(), platformProperties().path("account.server").textValue());
    }

    @Test
    @Order(4)
    void updateCheckAnswersFromThePlatformsList() throws Exception {
        // Before updates.json is written, the test build's version reports no update.
        UpdateCheckSuccess upToDate = (UpdateCheckSuccess) service.runTask("update/check", null).getSuccess();
        assertEquals("1.0-TEST.test", upToDate.getUpdates().getCurrentVersion());
        assertFalse(upToDate.getUpdates().isUpdateAvailable());

        Files.writeString(standIn.dataDir.resolve("updates.json"), "[{\"Version\":\"1.10.0.1\"},{\"Version\":\"0.9.1\"},"
                + "{\"Version\":\"1.0\"},{\"Version\":\"1.2.0.4\"}]");
        UpdateCheckSuccess newer = (UpdateCheckSuccess) service.runTask("update/check", null).getSuccess();
        assertEquals(List.of("1.2.0.4", "1.10.0.1"), newer.getUpdates().getAvailableVersions());
    }

    @Test
    @Order(5)
    void updateDownloadsWithEnoughSpaceAndInstalls() throws Exception {
        Path mark = folder.resolve("installed");
        // The update package is a shell script that writes its version into mark, so running it
        // can be detected.
        Path update = Files.writeString(standIn.dataDir.resolve("update.sh"), "#!/bin/sh\necho 1.10.0.1 > '" + mark + "'\n");
        Files.writeString(standIn.dataDir.resolve("updates.json"), "[{\"Version\":\"1.10.0.1\",\"File\":\"update.sh\"}]");

        // A very large free space requirement makes the download refuse; deleting the setting
        // afterwards lifts the requirement.
        assertEquals(200, service.putRaw("settings/update.required.diskspace", "2000000000").statusCode());
        TaskResult refused = service.runTask("update/download", null);
        assertTrue(refused.getError().getMessage().contains("MB of free space"), refused.getError().getMessage());
        assertEquals(200, service.delete("settings/update.required.diskspace").statusCode());

        // The post returns the download task's id at once. After the download, an install task
        // appears in the task list and is found by prefix.
        String downloadId = service.post("update/download", null).body();
        assertTrue(downloadId.startsWith("CheckAndDownloadUpdateTask-"), downloadId);
        TaskResult downloaded = service.awaitTask(downloadId);
        assertNull(downloaded.getError(), () -> downloaded.getError().getMessage());
        // Files.mismatch returns -1 only if the two files are identical.
        assertEquals(-1, Files.mismatch(update, installDir.resolve("data/data/update/update.sh")));
        String installId = service.read("tasks", TaskStatusList.class).getTasks().stream().map(TaskStatusListEntry::getId)
                .filter(id -> id.startsWith("UpdateInstallTask-")).findFirst().orElseThrow();
        TaskResult installed = service.awaitTask(installId);
        assertNull(installed.getError(), () -> installed.getError().getMessage());
        assertEquals("1.10.0.1\n", Files.readString(mark));
    }
}
