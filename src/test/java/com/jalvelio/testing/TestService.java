/*
 * Builds a throwaway installation and runs the service's container in this JVM. The constructor
 * lays out the config, data, logs and lib folders and copies brand and templates from the
 * checkout's run/ folder. It writes setup.properties and a user settings file with a free web
 * port, then points two system properties at the installation. It then starts the context through
 * ServiceMain.start and takes the base URI from the port the web server actually bound. The HTTP
 * helpers resolve route paths against that base through one HttpClient. close shuts the context
 * and puts back the changed system properties. The static helpers (freePort, treePath,
 * restoreSelection, writeJar) need no instance.
 */
package com.jalvelio.testing;

import com.jalvelio.common.PropertiesStringResource;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.databind.ObjectMapperFactory;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatus;
import com.jalvelio.dto.tasks.TaskStatusType;
import com.jalvelio.service.locations.UserSettingsLocation;
import com.jalvelio.service.web.LocalWebServer;
import com.jalvelio.service.web.ServiceConfig;
import com.jalvelio.service.web.ServiceMain;
import com.jalvelio.shared.app.ApplicationInfo;
import com.jalvelio.shared.app.ApplicationInfoParser;
import com.jalvelio.shared.settings.WebServerPortSetting;
import com.jalvelio.shared.startup.DefaultAppLocations;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 * The service's container and web server in a temporary installation (config, data and log folders
 * under one directory, the working directory pointed at it as AppLayout expects) on a free port,
 * with JSON helpers for its routes. One per test JVM (Surefire forks one per class).
 */
public class TestService implements AutoCloseable {

    /**
     * Cleared for the service's lifetime and restored in close if it had a value.
     */
    private static final String SETUP_PROPERTY = "com.talrotro.setup";
    /**
     * Pointed at installDir during the service's lifetime and always restored in close.
     */
    private static final String WORKING_DIR_PROPERTY = "user.dir";

    /**
     * Serializes request bodies and parses responses with the project's own configuration, so both
     * directions agree.
     */
    public final ObjectMapper mapper = new ObjectMapperFactory().createMapper();
    public final Path installDir;
    private final HttpClient client = HttpClient.newHttpClient();
    /**
     * The values from before the constructor changed them. previousSetup is null when the property
     * was not set.
     */
    private final String previousSetup;
    private final String previousWorkingDir;
    private final AnnotationConfigWebApplicationContext context;
    /**
     * Ends in "/", so resolve("notifications/email") appends below the context path. Without the
     * slash, the context path's last segment would be replaced.
     */
    private final URI base;

    public TestService(Path installDir) throws Exception {
        this.installDir = installDir;
        // The same folder names are written into setup.properties below as absolute paths.
        Path configDir = Files.createDirectories(installDir.resolve("config"));
        Files.createDirectories(installDir.resolve("data"));
        Files.createDirectories(installDir.resolve("logs"));
        // The brand and the e-mail/report templates of the checkout's run/ folder.
        for (String name : new String[] {"brand", "templates"}) {
            Path copy = Files.createDirectories(installDir.resolve(name));
            // run/ is relative, so it is found under the process's working directory.
            // try-with-resources closes the directory stream.
            try (Stream<Path> files = Files.list(Path.of("run", name))) {
                // The cast turns the stream into an Iterable, so this plain loop can let
                // Files.copy's IOException escape, which a forEach lambda could not.
                // REPLACE_EXISTING lets a reused installDir be filled again without
                // FileAlreadyExistsException.
                for (Path file : (Iterable<Path>) files::iterator) {
                    Files.copy(file, copy.resolve(file.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // escape makes every path absolute and turns backslashes into forward slashes, so
        // Properties reads the paths unchanged.
        Files.writeString(installDir.resolve("setup.properties"),
                "config.dir=" + escape(configDir) + "\n"
                        + "shared.program.data.dir=" + escape(installDir.resolve("data")) + "\n"
                        + "default.log.dir=" + escape(installDir.resolve("logs")) + "\n",
                StandardCharsets.UTF_8);
        // The user settings file starts with only the web server port, so the server listens on a
        // free port.
        Files.writeString(configDir.resolve(UserSettingsLocation.FILENAME), WebServerPortSetting.KEY + "=" + freePort() + "\n",
                StandardCharsets.UTF_8);

        // DefaultAppLocations reads setup.properties of its install directory unless this names another.
        previousSetup = System.clearProperty(SETUP_PROPERTY);
        // AppLayout finds lib/a5service.jar under the working directory (read once per JVM).
        previousWorkingDir = System.setProperty(WORKING_DIR_PROPERTY, installDir.toString());
        // Created after the property changes above, so it sees the cleared setup property and the
        // new working directory.
        DefaultAppLocations locations = new DefaultAppLocations(installDir.toFile());
        // Set to the absolute log folder taken from locations, so it matches the folder written
        // into setup.properties.
        System.setProperty("backuppro.log.dir", locations.getLogDir().getAbsolutePath());

        StringResource strRes = new PropertiesStringResource();
        // writeJar returns the jar's path, and the parser reads the application info from that
        // jar's manifest.
        ApplicationInfo applicationInfo = new ApplicationInfoParser(strRes).parse(writeJar(installDir, "a5service.jar").toString());
        context = ServiceMain.start(new ServiceConfig.ProvidedContext(strRes, FileService.INSTANCE, locations,
                applicationInfo));
        // Takes the port from the running server's bound address, then appends the context path
        // and the trailing slash.
        base = URI.create("http://127.0.0.1:" + context.getBean(LocalWebServer.class).getAddress().getPort()
                + LocalWebServer.CONTEXT_PATH + "/");
    }

    public static int freePort() throws Exception {
        // Port 0 lets the system choose a free port. The socket is closed on return, so the caller
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public int port() {
        return base.getPort();
    }

    public Path configDir() {
        return installDir.resolve("config");
    }

    /**
     * The path of a folder as the selection and browse routes name it: "" for the root, then each name.
     */
    public static List<String> treePath(Path folder) {
        // The root component is not among the names a Path iterates, hence the leading "". For
        // example, /a/b becomes ["", "a", "b"].
        List<String> path = new ArrayList<>(List.of(""));
        folder.forEach(name -> path.add(name.toString()));
        return path;
    }

    /**
     * A restore selection of the user layer that includes the folder whole: the nodes down to it
     * inherit.
     */
    public static Map<String, Object> restoreSelection(Path folder) {
        List<String> path = treePath(folder);
        // The folder itself is the INCLUSION leaf. The loop wraps it in INHERITED parents up to
        // the root, so ["", "a", "b"] nests as "" > a > b.
        Object node = Map.of("@type", "node", "name", path.get(path.size() - 1), "rule", "INCLUSION", "children", List.of());
        for (int i = path.size() - 2; i >= 0; i--) {
            node = Map.of("@type", "node", "name", path.get(i), "rule", "INHERITED", "children", List.of(node));
        }
        // A single USER layer holding the chain that leads to the folder.
        return Map.of("version", 2, "layers", List.of(Map.of("id", "USER", "rule", "INHERITED", "nodes", List.of(node))));
    }

    /**
     * Includes the folder in the backup selection, as the backup tab does.
     */
    public void includeFolder(Path folder) throws Exception {
        // Any answer other than 200 throws, with the body in the message.
        HttpResponse<String> response = post("local/selection", Map.of("action", "include",
                "entries", List.of(Map.of("type", "node", "path", treePath(folder)))));
        if (response.statusCode() != 200) {
            throw new AssertionError("local/selection answered " + response.statusCode() + ": " + response.body());
        }
    }

    public HttpResponse<String> get(String path) throws Exception {
        return send(HttpRequest.newBuilder(base.resolve(path)).GET());
    }

    public HttpResponse<String> delete(String path) throws Exception {
        return send(HttpRequest.newBuilder(base.resolve(path)).DELETE());
    }

    public HttpResponse<String> put(String path, Object body) throws Exception {
        return send(HttpRequest.newBuilder(base.resolve(path)).header("Content-Type", "application/json")
                .PUT(json(body)));
    }

    public HttpResponse<String> post(String path, Object body) throws Exception {
        return send(HttpRequest.newBuilder(base.resolve(path)).header("Content-Type", "application/json")
                .POST(json(body)));
    }

    /**
     * The body goes out exactly as given, for cases the mapper would change, such as a bare JSON
     * value or deliberately broken JSON.
     */
    public HttpResponse<String> putRaw(String path, String body) throws Exception {
        return send(HttpRequest.newBuilder(base.resolve(path)).header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString(body)));
    }

    /**
     * GET that must answer 200, read as the given type.
     */
    public <T> T read(String path, Class<T> type) throws Exception {
        HttpResponse<String> response = get(path);
        if (response.statusCode() != 200) {
            throw new AssertionError(path + " answered " + response.statusCode() + ": " + response.body());
        }
        return mapper.readValue(response.body(), type);
    }

    /**
     * Starts a task through a route that answers its id, and waits for its result.
     */
    public TaskResult runTask(String path, Object body) throws Exception {
        // The response body is taken verbatim as the task id.
        HttpResponse<String> started = post(path, body);
        if (started.statusCode() != 200) {
            throw new AssertionError(path + " answered " + started.statusCode() + ": " + started.body());
        }
        return awaitTask(started.body());
    }

    public TaskResult awaitTask(String taskId) throws Exception {
        // Polls every 200 ms for up to three minutes. Each poll goes through read, so a status
        // route that does not answer 200 fails at once.
        long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(3);
        while (read("tasks/" + taskId + "/status", TaskStatus.class).getType() != TaskStatusType.COMPLETED) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("task " + taskId + " still runs");
            }
            Thread.sleep(200);
        }
        // The result is fetched only after the status reports COMPLETED.
        return read("tasks/" + taskId + "/result", TaskResult.class);
    }

    private HttpRequest.BodyPublisher json(Object body) throws Exception {
        // A null body is sent as an empty body rather than as the JSON text null.
        return HttpRequest.BodyPublishers.ofString(body == null ? "" : mapper.writeValueAsString(body));
    }

    public HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        // Reads the body as a String and does no status check, leaving that to the caller.
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public <T> T getBean(Class<T> type) {
        return context.getBean(type);
    }

    @Override
    public void close() {
        // The context is closed before the properties are restored, so it shuts down with the
        // settings it started with.
        context.close();
        // Guarded because System.setProperty rejects a null value. A property that was unset
        // before therefore stays cleared.
        if (previousSetup != null) {
            System.setProperty(SETUP_PROPERTY, previousSetup);
        }
        System.setProperty(WORKING_DIR_PROPERTY, previousWorkingDir);
    }

    /**
     * Closes each of the resources that was made, for a test's clean-up.
     */
    public static void closeAll(AutoCloseable... resources) throws Exception {
        // Closes in argument order and skips null entries, so resources that were never created
        // can be passed as they are.
        for (AutoCloseable resource : resources) {
            if (resource != null) {
                resource.close();
            }
        }
    }

    /**
     * The program jars (lib/a5service.jar, lib/a5gui.jar) carry the version in their manifest's
     * "Version" section.
     */
    public static Path writeJar(Path installDir, String name) throws Exception {
        Manifest manifest = new Manifest();
        // The main section holds only the manifest version. The version data goes in the named
        // "Version" section below.
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        Attributes version = new Attributes();
        version.putValue("ClientType", "SE");
        version.putValue("ClientVersion", "1.0-TEST");
        version.putValue("ClientBuild", "test");
        version.putValue("ClientBranch", "test");
        version.putValue("Protocol", "1");
        version.putValue("BrandCompatibilityVersion", "1");
        version.putValue("JreCompatibilityVersion", "17");
        manifest.getEntries().put("Version", version);
        // The lib folder is created if needed, and the jar is named by the caller.
        Path jar = Files.createDirectories(installDir.resolve("lib")).resolve(name);
        // The jar holds only the manifest. The return value is handed back after both streams have
        // closed, so the file is complete when the caller reads it.
        try (OutputStream out = Files.newOutputStream(jar); JarOutputStream ignored = new JarOutputStream(out, manifest)) {
            return jar;
        }
    }

    /**
     * Backslashes of Windows paths would be read as escapes by Properties.
     */
    private static String escape(Object value) {
        // Paths are made absolute first, then backslashes become slashes: C:\x\config becomes
        // C:/x/config. Any other value is written with its toString.
        return (value instanceof Path ? ((Path) value).toAbsolutePath() : value).toString().replace("\\", "/");
    }
}
