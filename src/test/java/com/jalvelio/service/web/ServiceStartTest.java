package com.jalvelio.service.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvelio.common.PropertiesStringResource;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.databind.ObjectMapperFactory;
import com.jalvelio.common.file.FileService;
import com.jalvelio.service.locations.UserSettingsLocation;
import com.jalvelio.shared.app.ApplicationInfo;
import com.jalvelio.shared.app.ApplicationInfoParser;
import com.jalvelio.shared.settings.DebugEndpointsEnabledSetting;
import com.jalvelio.shared.settings.WebServerPortSetting;
import com.jalvelio.shared.startup.DefaultAppLocations;
import com.jalvelio.shared.web.WebServerAddress;
import com.jalvelio.validation.response.ErrorInfo;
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
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 * Starts the service's container and web server once in a temporary installation (config, data and
 * log folders under one directory, the working directory pointed at it as AppLayout expects) on a
 * free port, and checks routes that need no native library.
 */
class ServiceStartTest {

    private static final String SETUP_PROPERTY = "com.talrotro.setup";
    private static final String WORKING_DIR_PROPERTY = "user.dir";

    @TempDir
    static Path installDir;

    private static final ObjectMapper objectMapper = new ObjectMapperFactory().createMapper();
    private static final HttpClient client = HttpClient.newHttpClient();
    private static String previousSetup;
    private static String previousWorkingDir;
    private static AnnotationConfigWebApplicationContext context;
    private static URI base;

    @BeforeAll
    static void start() throws Exception {
        Path configDir = Files.createDirectories(installDir.resolve("config"));
        Files.createDirectories(installDir.resolve("data"));
        Files.createDirectories(installDir.resolve("logs"));
        Files.createDirectories(installDir.resolve("brand"));
        Files.writeString(installDir.resolve("setup.properties"),
                "config.dir=" + escape(configDir) + "\n"
                        + "shared.program.data.dir=" + escape(installDir.resolve("data")) + "\n"
                        + "default.log.dir=" + escape(installDir.resolve("logs")) + "\n",
                StandardCharsets.UTF_8);
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Files.writeString(configDir.resolve(UserSettingsLocation.FILENAME), WebServerPortSetting.KEY + "=" + port + "\n",
                StandardCharsets.UTF_8);

        // DefaultAppLocations reads setup.properties of its install directory unless this names another.
        previousSetup = System.clearProperty(SETUP_PROPERTY);
        // AppLayout finds lib/a5service.jar under the working directory (read once per JVM).
        previousWorkingDir = System.setProperty(WORKING_DIR_PROPERTY, installDir.toString());
        DefaultAppLocations locations = new DefaultAppLocations(installDir.toFile());
        System.setProperty("backuppro.log.dir", locations.getLogDir().getAbsolutePath());

        StringResource strRes = new PropertiesStringResource();
        ApplicationInfo applicationInfo = new ApplicationInfoParser(strRes).parse(writeServiceJar().toString());
        context = ServiceMain.start(new ServiceConfig.ProvidedContext(strRes, FileService.INSTANCE, locations,
                applicationInfo));
        WebServerAddress address = context.getBean(LocalWebServer.class).getAddress();
        assertEquals(port, address.getPort());
        base = URI.create("http://127.0.0.1:" + address.getPort() + LocalWebServer.CONTEXT_PATH + "/");
    }

    @AfterAll
    static void stop() {
        if (context != null) {
            context.close();
        }
        if (previousSetup != null) {
            System.setProperty(SETUP_PROPERTY, previousSetup);
        }
        System.setProperty(WORKING_DIR_PROPERTY, previousWorkingDir);
    }

    @Test
    void settingReadsBackWhatWasPut() throws Exception {
        String path = "settings/" + DebugEndpointsEnabledSetting.KEY;
        HttpResponse<String> put = send(HttpRequest.newBuilder(base.resolve(path))
                .header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString("true")));
        assertEquals(200, put.statusCode(), put.body());

        HttpResponse<String> get = send(HttpRequest.newBuilder(base.resolve(path)).GET());
        assertEquals(200, get.statusCode(), get.body());
        assertEquals(Boolean.TRUE, objectMapper.readValue(get.body(), Boolean.class));
        assertTrue(Files.readString(installDir.resolve("config").resolve(UserSettingsLocation.FILENAME))
                .contains(DebugEndpointsEnabledSetting.KEY + "=true"));
    }

    @Test
    void malformedJsonAnswersErrorInfo() throws Exception {
        HttpResponse<String> response = send(HttpRequest.newBuilder(base.resolve("settings"))
                .header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString("{\"" + DebugEndpointsEnabledSetting.KEY + "\": ")));
        assertEquals(400, response.statusCode(), response.body());

        ErrorInfo error = objectMapper.readValue(response.body(), ErrorInfo.class);
        assertNotNull(error.getType());
        assertTrue(error.getType().endsWith("message-not-readable"), error.getType());
        assertNotNull(error.getTitle());
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        // The service only answers requests whose Host header names the loopback interface.
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The service jar carries the version in its manifest's "Version" section.
     */
    private static Path writeServiceJar() throws Exception {
        Manifest manifest = new Manifest();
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
        Path jar = Files.createDirectories(installDir.resolve("lib")).resolve("a5service.jar");
        try (OutputStream out = Files.newOutputStream(jar); JarOutputStream ignored = new JarOutputStream(out, manifest)) {
            return jar;
        }
    }

    /**
     * Backslashes of Windows paths would be read as escapes by Properties.
     */
    private static String escape(Path path) {
        return path.toAbsolutePath().toString().replace("\\", "/");
    }
}
