package com.jalvelio.service.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.service.insight.AnalysisTaskInvocationType;
import com.jalvelio.service.insight.ScanAnalysisTaskService;
import com.jalvelio.testing.StorageStandIn;
import com.jalvelio.testing.TestService;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The insight scan, which no licence is granted for: the route refuses it, and the scan task's
 * service (what the route calls once licensed) runs it through the scan analysis tasklet, indexing
 * at the data store agent stand-in (stubs/datastore-agent) and reporting to the platform stand-in.
 */
class InsightScanTest {

    @TempDir
    static Path folder;

    @Test
    void scanRefusedUnlicensedRunsFromItsService() throws Exception {
        Path agentScript = Path.of("stubs/datastore-agent/agent.py").toAbsolutePath();
        Path installDir = folder.resolve("install");
        Path agent = Files.createDirectories(installDir.resolve("datastore")).resolve("datastoreagent");
        // The script execs python3 on the stub's absolute path and passes every argument through,
        // so the agent does not depend on the working directory.
        Files.writeString(agent, "#!/bin/sh\nexec python3 '" + agentScript + "' \"$@\"\n");
        // If the executable bit cannot be set, the test fails here rather than later inside the
        // scan.
        assertTrue(agent.toFile().setExecutable(true));
        Path source = Files.createDirectories(folder.resolve("source"));
        // The upper-case extension lets the check below show the record's extension in lower case,
        // as txt.
        Files.writeString(source.resolve("Selected.TXT"), "selected");
        Path other = Files.writeString(folder.resolve("other.txt"), "not selected");

        try (StorageStandIn standIn = new StorageStandIn(folder)) {
            try (TestService service = standIn.startServiceWithAccount(installDir, "insight")) {
                service.includeFolder(source);

                HttpResponse<String> refused = service.post("scans", null);
                // Without a licence, the route answers 202 with an explanatory body rather than an
                // error status.
                assertEquals(202, refused.statusCode());
                assertEquals("Insight scan not licensed", refused.body());

                // queue returns the id of the queued task, which awaitTask then waits on.
                TaskResult result = service.awaitTask(
                        service.getBean(ScanAnalysisTaskService.class).queue(AnalysisTaskInvocationType.MANUAL));
                assertNull(result.getError(), () -> result.getError().getMessage());

                Map<String, String> flags = new HashMap<>();
                try (Stream<Path> indexes = Files.walk(installDir.resolve("data/datastore/index"))) {
                    for (Path records : indexes.filter(p -> p.endsWith("volume_info/records.jsonl")).toList()) {
                        try (Stream<String> lines = Files.lines(records)) {
                            // Only lines containing the temp folder path are parsed, so records
                            // for other files are ignored; a later record for the same path
                            // replaces an earlier one in the map.
                            lines.filter(line -> line.contains(folder.toString()))
                                    .map(line -> read(service, line))
                                    .forEach(r -> flags.put(r.get("path").asText(),
                                            r.path("extension").asText() + " " + r.get("flags")));
                        }
                    }
                }
                // The whole map is the failure message, so a mismatch shows every record that was
                // found.
                assertEquals("txt [\"BS\",\"NO_STUB\"]", flags.get(source.resolve("Selected.TXT").toString()), flags.toString());
                assertEquals("txt [\"NS\",\"NO_STUB\"]", flags.get(other.toString()), flags.toString());

                try (Stream<Path> files = Files.walk(standIn.dataDir)) {
                    Path analysis = files.filter(p -> p.getParent().endsWith("analysis/scans")).findFirst().orElseThrow();
                    assertEquals(1, read(service, Files.readString(analysis)).get("AnalysisType").asInt());
                }
            }
        }
    }

    /**
     * Wraps Jackson's checked exception in an AssertionError that carries the text, so the helper
     * can be used inside stream lambdas and a failure shows the JSON that could not be parsed.
     */
    private static JsonNode read(TestService service, String json) {
        try {
            return service.mapper.readTree(json);
        } catch (Exception e) {
            throw new AssertionError(json, e);
        }
    }
}
