package com.jalvelio.testing;

import com.jalvelio.dto.tasks.TaskResult;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The storage platform stand-in (stubs/storage-platform/server.py) on a free loopback port, with
 * one account group, its data and certificate under a test folder; and the client's keystore of a
 * test installation made to trust that certificate (stubs/storage-platform/ClientKeystore.java).
 */
public class StorageStandIn implements AutoCloseable {

    /**
     * The group and key go to server.py as "group:key" and into accountRequest unchanged, so the
     * account creation matches the group the server holds.
     */
    public static final String GROUP = "testgroup";
    public static final String GROUP_KEY = "groupkey";

    public final int port;
    public final Path dataDir;
    private final Process process;
    private final Path certificate;

    public StorageStandIn(Path folder) throws Exception {
        // The script and other relative paths are resolved against the working directory, which
        // must be the checkout.
        Path checkout = Path.of("").toAbsolutePath();
        port = TestService.freePort();
        dataDir = Files.createDirectories(folder.resolve("sp-data"));
        Path tlsDir = folder.resolve("sp-tls");
        // python3 must be on the PATH. Its output goes to sp.log, which the start failure message
        // includes.
        process = new ProcessBuilder("python3", checkout.resolve("stubs/storage-platform/server.py").toString(),
                "--data", dataDir.toString(), "--port", Integer.toString(port), "--tls-dir", tlsDir.toString(),
                "--group", GROUP + ":" + GROUP_KEY)
                .redirectErrorStream(true).redirectOutput(folder.resolve("sp.log").toFile()).start();
        // The server counts as ready once a connection to its port succeeds. Polling fails at once
        // if the process exits, or after 30 s.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (java.io.IOException e) {
                if (!process.isAlive() || System.nanoTime() > deadline) {
                    throw new IllegalStateException("stand-in did not start: " + Files.readString(folder.resolve("sp.log")));
                }
                Thread.sleep(200);
            }
        }
        this.certificate = tlsDir.resolve("server.crt");
    }

    /**
     * Adds the stand-in's certificate to the installation's ./keystore.
     */
    public void trustIn(Path installDir) throws Exception {
        Path checkout = Path.of("").toAbsolutePath();
        // Runs ClientKeystore.java as a source file, with target/classes on the class path, so the
        // project must be compiled first. It uses the java found on the PATH. inheritIO shows its
        // output with the test's output.
        Process keystore = new ProcessBuilder("java", "-cp", checkout.resolve("target/classes").toString(),
                checkout.resolve("stubs/storage-platform/ClientKeystore.java").toString(), certificate.toString(),
                Files.createDirectories(installDir).resolve("keystore").toString()).inheritIO().start();
        // A non-zero exit means there is no keystore, so this fails before any service starts.
        if (keystore.waitFor() != 0) {
            throw new IllegalStateException("keystore not written");
        }
    }

    /**
     * Starts the service in the installation, trusting this stand-in.
     */
    public TestService startService(Path installDir) throws Exception {
        // Trust comes first, so the keystore exists before the service starts.
        trustIn(installDir);
        return new TestService(installDir);
    }

    /**
     * Starts the service in the installation with an account of that name in this stand-in.
     */
    public TestService startServiceWithAccount(Path installDir, String accountName) throws Exception {
        TestService service = startService(installDir);
        TaskResult created = service.runTask("account/create", accountRequest(accountName));
        // The caller never receives this service, so it is closed here before throwing.
        if (created.getError() != null) {
            service.close();
            throw new AssertionError("account not created: " + created.getError().getMessage());
        }
        return service;
    }

    /**
     * What the account wizard sends to create an account in this stand-in's group.
     */
    public Map<String, Object> accountRequest(String accountName) {
        Map<String, Object> request = new HashMap<>();
        request.put("serverName", "127.0.0.1");
        request.put("serverPort", port);
        request.put("groupName", GROUP);
        request.put("groupCreateKey", GROUP_KEY);
        request.put("accountName", accountName);
        request.put("accountPassword", "password1");
        request.put("accountEncryptionKey", "key1");
        return request;
    }

    public String address() {
        return "127.0.0.1:" + port;
    }

    @Override
    public void close() {
        // Only the python process is stopped. The data and TLS folders stay under the folder the
        // constructor was given.
        process.destroy();
    }
}
