package com.jalvelio.service.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.testing.StorageStandIn;
import com.jalvelio.testing.TestService;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What goes on around a backup: the options that act on the next backup or restore (e-mail
 * reports, logging, proxy), and the heap sizes the start script passes.
 */
class AroundBackupTest {

    @TempDir
    static Path folder;
    private static StorageStandIn standIn;
    private static TestService service;
    private static GreenMail smtp;
    private static Path source;

    @BeforeAll
    static void start() throws Exception {
        standIn = new StorageStandIn(folder);
        Path installDir = folder.resolve("install");
        service = standIn.startServiceWithAccount(installDir, "around");
        smtp = new GreenMail(new ServerSetup(TestService.freePort(), "127.0.0.1", "smtp"));
        smtp.start();
        source = Files.createDirectories(folder.resolve("source"));
        Files.writeString(source.resolve("a.txt"), "around a backup");
        service.includeFolder(source);
    }

    @AfterAll
    static void stop() throws Exception {
        if (smtp != null) {
            smtp.stop();
        }
        TestService.closeAll(service, standIn);
    }

    private static void backup() throws Exception {
        TaskResult result = service.runTask("backups", null);
        assertNull(result.getError(), () -> result.getError().getMessage());
    }

    private static Path newestBackupLog() throws IOException {
        try (Stream<Path> logs = Files.list(service.installDir.resolve("logs"))) {
            return logs.filter(log -> log.getFileName().toString().matches("Backup\\d+\\.log")).max(Path::compareTo).orElseThrow();
        }
    }

    /**
     * The backup's pre script fails: its report tells the text and carries the log and its
     * summary, which ends in the backup's outcome. The restore's report tells its warning.
     */
    @Test
    void backupAndRestoreSendTheirReports() throws Exception {
        Map<String, Object> always = Map.of("enabled", true, "notify", "ALWAYS",
                "attachments", Map.of("enabled", true, "files", List.of("FULL", "SUMMARY")));
        assertEquals(200, service.post("notifications/email", Map.of("version", 1, "notifications",
                Map.of("BACKUP", always, "RESTORE", always), "from", "backup@example.com", "to", "admin@example.com",
                "server", "127.0.0.1", "port", smtp.getSmtp().getPort(), "maximumAttachmentSize", 1 << 20)).statusCode());
        Path scripts = service.installDir.resolve(service.read("scripts", JsonNode.class).get("scriptDirectoryPath").asText());
        Path script = Files.writeString(Files.createDirectories(scripts).resolve("failing.sh"), "#!/bin/sh\nexit 3\n");
        assertTrue(script.toFile().setExecutable(true));
        assertEquals(200, service.post("scripts", Map.of("backup", Map.of("pre",
                Map.of("enabled", true, "command", script.toString())))).statusCode());
        int before = smtp.getReceivedMessages().length;
        try {
            backup();
        } finally {
            assertEquals(200, service.post("scripts", Map.of("backup", Map.of())).statusCode());
        }
        MimeMessage mail = smtp.getReceivedMessages()[before];
        String report = GreenMailUtil.getWholeMessage(mail);
        String log = newestBackupLog().getFileName().toString();
        assertTrue(report.contains("filename=" + log) && report.contains("WARNINGS")
                && report.contains("error: Shell command " + script + " exited with exit code 3"), report);
        Multipart parts = (Multipart) mail.getContent();
        String summary = "";
        for (int i = 0; i < parts.getCount(); i++) {
            if (log.replace(".log", ".summary.log").equals(parts.getBodyPart(i).getFileName())) {
                summary = new String(parts.getBodyPart(i).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        assertTrue(summary.strip().lines().reduce((first, last) -> last).orElse("").matches(".* INFO  Backup \\d+ done: .*"), summary);

        JsonNode backups = service.mapper.valueToTree(service.awaitTask(service.get("backups/dates?finalizePending=false").body())
                .getSuccess()).get("backups");
        // The first (full) backup holds every file.
        JsonNode first = Stream.iterate(0, i -> i + 1).limit(backups.size()).map(backups::get)
                .min(Comparator.comparing(backup -> backup.get("date").asText())).orElseThrow();
        String query = "?backupType=ONLINE&backupPath=" + first.get("path").asText();
        assertNull(service.runTask("backups/" + first.get("date").asText() + "/browse" + query, Map.of()).getError());
        Object tree = Map.of("@type", "item", "name", "a.txt", "rule", "INCLUSION");
        Path path = folder.getRoot().relativize(source);
        for (int i = path.getNameCount() - 1; i >= -1; i--) {
            tree = Map.of("@type", "node", "name", i < 0 ? "" : path.getName(i).toString(), "rule", "INHERITED",
                    "children", List.of(tree));
        }
        Path target = Files.createDirectories(folder.resolve("restored"));
        assertNull(service.runTask("restore/" + first.get("date").asText() + "/alternate" + query + "&restorePath=" + target,
                Map.of("version", 2, "layers", List.of(Map.of("id", "USER", "rule", "INHERITED", "nodes", List.of(tree))))).getError());
        // The restore into a folder that exists warns that it does.
        String restoreReport = GreenMailUtil.getWholeMessage(smtp.getReceivedMessages()[before + 1]);
        assertTrue(restoreReport.contains("filename=Restore") && restoreReport.contains("WARNINGS"), restoreReport);
    }

    @Test
    void debugLevelShowsInTheNextBackupLogAndOldLogsAreDeleted() throws Exception {
        Path old = Files.writeString(service.installDir.resolve("logs/Backup20200101000000.log"), "old");
        assertEquals(200, service.put("settings", Map.of("log.level", "INFO", "jalvelio.log.debug", "true",
                "log.deleteold", "true", "log.deleteold.days", "7")).statusCode());
        backup();
        assertTrue(Files.readString(newestBackupLog()).contains(" DEBUG "));
        assertFalse(Files.exists(old));
        assertEquals(200, service.put("settings", Map.of("jalvelio.log.debug", "false", "log.deleteold", "false")).statusCode());
    }

    /**
     * A tunnelling proxy on loopback that notes each request line.
     */
    @Test
    void proxySavedWhileTheServiceRunsCarriesTheNextConnection() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        try (ServerSocket proxy = new ServerSocket(0)) {
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) {
                        Socket client = proxy.accept();
                        InputStream in = client.getInputStream();
                        String head = "";
                        while (!head.endsWith("\r\n\r\n")) {
                            head += (char) in.read();
                        }
                        requests.add(head.lines().findFirst().orElse(""));
                        String[] target = head.split(" ")[1].split(":");
                        Socket server = new Socket(target[0], Integer.parseInt(target[1]));
                        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                        pipe(server.getInputStream(), client.getOutputStream());
                        pipe(in, server.getOutputStream());
                    }
                } catch (IOException closed) {
                    // the test is over
                }
            });
            acceptor.setDaemon(true);
            acceptor.start();
            assertEquals(200, service.put("proxy", Map.of("enabled", true, "protocol", "HTTP", "hostname", "127.0.0.1",
                    "port", proxy.getLocalPort())).statusCode());
            try {
                assertNull(service.runTask("account/settings-update", null).getError());
            } finally {
                assertEquals(200, service.put("proxy", Map.of("enabled", false)).statusCode());
            }
        }
        assertTrue(requests.contains("CONNECT " + standIn.address() + " HTTP/1.1"), requests.toString());
    }

    private static void pipe(InputStream in, OutputStream out) {
        Thread thread = new Thread(() -> {
            try (in; out) {
                in.transferTo(out);
            } catch (IOException closed) {
                // either side went away
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * run/start.sh, with a java that only prints its arguments.
     */
    @Test
    void startScriptPassesTheSavedHeap() throws Exception {
        Path checkout = Files.createDirectories(folder.resolve("checkout"));
        Files.createDirectories(checkout.resolve("run/config"));
        Files.copy(Path.of("run/start.sh"), checkout.resolve("run/start.sh"), StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(checkout.resolve("run/config/a5backup.properties"), "service.memory=640\napplication.memory=576\n");
        Files.createDirectories(checkout.resolve("target"));
        Files.writeString(checkout.resolve("target/jalvelio-backup-1.0-SNAPSHOT.jar"), "");
        Files.writeString(checkout.resolve("target/classpath.txt"), "");
        Path java = Files.writeString(Files.createDirectories(checkout.resolve("bin")).resolve("java"), "#!/bin/sh\necho \"$@\"\n");
        assertTrue(java.toFile().setExecutable(true));
        for (String program : new String[] {"service:640", "ui:576"}) {
            ProcessBuilder start = new ProcessBuilder("bash", "run/start.sh", program.split(":")[0]).directory(checkout.toFile());
            start.environment().put("PATH", checkout.resolve("bin") + ":" + System.getenv("PATH"));
            Process process = start.redirectErrorStream(true).start();
            String arguments = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(0, process.waitFor());
            assertTrue(arguments.startsWith("-Xmx" + program.split(":")[1] + "m "), arguments);
        }
    }
}
