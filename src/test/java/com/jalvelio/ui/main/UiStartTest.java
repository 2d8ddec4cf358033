package com.jalvelio.ui.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.jalvelio.common.PropertiesStringResource;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.service.locations.UserSettingsLocation;
import com.jalvelio.service.web.LocalWebServer;
import com.jalvelio.service.web.ServiceConfig;
import com.jalvelio.service.web.ServiceMain;
import com.jalvelio.shared.app.ApplicationInfo;
import com.jalvelio.shared.app.ApplicationInfoParser;
import com.jalvelio.shared.settings.WebServerPortSetting;
import com.jalvelio.shared.startup.DefaultAppLocations;
import com.jalvelio.ui.UiConfig;
import com.jalvelio.ui.app.DefaultUiAppLocations;
import com.jalvelio.ui.app.UiAppLocations;
import com.jalvelio.ui.app.UiAppSettings;
import com.jalvelio.ui.app.UiAppSettingsPersistence;
import com.jalvelio.ui.app.UiPersistenceNodeResolver;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiBrand;
import com.jalvelio.ui.rest.RestEndPoint;
import com.google.common.collect.ImmutableMap;

import java.awt.GraphicsEnvironment;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 * Starts the service in a temporary installation (as ServiceStartTest does) and builds the UI's
 * Spring context against it from the pieces UiMain.create uses: the same locations (the working
 * directory points at the installation, so both read config/webserver.json), strings, application
 * info, brand, UI settings and main window frame. UiMain.create itself is not called: it sets the
 * look and feel, logging and a PID file, and reports failures through dialogs instead of throwing.
 * No window is shown (UiMain.start is not called). The frame needs a display: run with DISPLAY set
 * (Xvfb); without one the test is skipped.
 */
class UiStartTest {

    private static final String SETUP_PROPERTY = "com.talrotro.setup";
    private static final String WORKING_DIR_PROPERTY = "user.dir";

    @TempDir
    static Path installDir;

    private static String previousSetup;
    private static String previousWorkingDir;
    private static String previousHeadless;
    private static AnnotationConfigWebApplicationContext serviceContext;
    private static int port;

    @BeforeAll
    static void startService() throws Exception {
        Path configDir = Files.createDirectories(installDir.resolve("config"));
        Files.createDirectories(installDir.resolve("data"));
        Files.createDirectories(installDir.resolve("logs"));
        // The UI reads its brand and images from the installation: those of the checkout's run/.
        // Images go under brand/images, which UiImages reads by absolute path; its fallback,
        // images/ under the process's working directory, cannot be moved by setting user.dir.
        Path checkoutRun = Path.of(System.getProperty(WORKING_DIR_PROPERTY), "run").toAbsolutePath();
        copyFolder(checkoutRun.resolve("brand"), installDir.resolve("brand"));
        copyFolder(checkoutRun.resolve("images"), installDir.resolve("brand").resolve("images"));
        Files.writeString(installDir.resolve("setup.properties"),
                "config.dir=" + escape(configDir) + "\n"
                        + "shared.program.data.dir=" + escape(installDir.resolve("data")) + "\n"
                        + "default.log.dir=" + escape(installDir.resolve("logs")) + "\n",
                StandardCharsets.UTF_8);
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Files.writeString(configDir.resolve(UserSettingsLocation.FILENAME), WebServerPortSetting.KEY + "=" + port + "\n",
                StandardCharsets.UTF_8);

        previousSetup = System.clearProperty(SETUP_PROPERTY);
        previousWorkingDir = System.setProperty(WORKING_DIR_PROPERTY, installDir.toString());
        // Surefire may run headless; the main window frame needs the display that DISPLAY names.
        previousHeadless = System.setProperty("java.awt.headless", "false");
        DefaultAppLocations locations = new DefaultAppLocations(installDir.toFile());
        System.setProperty("backuppro.log.dir", locations.getLogDir().getAbsolutePath());

        StringResource strRes = new PropertiesStringResource();
        writeJar("a5gui.jar");
        ApplicationInfo applicationInfo = new ApplicationInfoParser(strRes).parse(writeJar("a5service.jar").toString());
        serviceContext = ServiceMain.start(new ServiceConfig.ProvidedContext(strRes, FileService.INSTANCE, locations,
                applicationInfo));
        assertEquals(port, serviceContext.getBean(LocalWebServer.class).getAddress().getPort());
    }

    @AfterAll
    static void stopService() {
        if (serviceContext != null) {
            serviceContext.close();
        }
        if (previousSetup != null) {
            System.setProperty(SETUP_PROPERTY, previousSetup);
        }
        System.setProperty(WORKING_DIR_PROPERTY, previousWorkingDir);
        if (previousHeadless == null) {
            System.clearProperty("java.awt.headless");
        }
        else {
            System.setProperty("java.awt.headless", previousHeadless);
        }
    }

    @Test
    void uiContextConnectsToTheService() throws Exception {
        assumeFalse(System.getenv("DISPLAY") == null || GraphicsEnvironment.isHeadless(),
                "the UI's main window frame needs a display (.ci/run starts Xvfb)");

        // As UiMain.create does, up to its context.
        UiAppLocations locations = new DefaultUiAppLocations();
        FileService fileService = FileService.INSTANCE;
        UiImages uiImages = new UiImages(fileService, locations);
        StringResource strRes = new PropertiesStringResource();
        ApplicationInfo applicationInfo = new ApplicationInfoParser(strRes).parse(locations.getGuiJarDir().getAbsolutePath());
        UiLocalBrandBundle brandBundle = new UiLocalBrandBundle.Loader(fileService).load(locations.getLocalBrandPropertiesFile());
        UiBrand brand = new UiBrand(brandBundle, applicationInfo);
        UiPersistenceNodeResolver nodeResolver = new UiPersistenceNodeResolver();
        UiAppSettingsPersistence settingsPersistence = new UiAppSettingsPersistence(locations);
        UiAppSettings uiSettings = settingsPersistence.load(nodeResolver);
        MainWindowHolder mainWindowHolder = new MainWindowFrameFactory(strRes, uiImages, uiSettings).create(brand);
        UiConfig.ProvidedContext providedContext = new UiConfig.ProvidedContext(strRes, fileService, locations,
                applicationInfo, nodeResolver, settingsPersistence, uiSettings, uiImages, mainWindowHolder);

        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        try {
            context.getEnvironment().setActiveProfiles("production");
            context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("cli",
                    ImmutableMap.of("commandLineArguments", new String[0])));
            context.getBeanFactory().registerSingleton("providedContext", providedContext);
            context.register(UiConfig.class);
            // Refreshing loads the brand from the service (UiBrandBundle): it fails when the
            // service cannot be reached.
            context.refresh();

            assertNotNull(context.getBean(UiMain.class));
            RestEndPoint endPoint = context.getBean(RestEndPoint.class);
            assertFalse(endPoint.isRemote());
            URI base = URI.create(endPoint.getBaseUri());
            assertEquals(port, base.getPort());
            assertEquals(LocalWebServer.CONTEXT_PATH, base.getPath());
        }
        finally {
            context.close();
        }
    }

    /**
     * The jars carry the version in their manifest's "Version" section.
     */
    private static Path writeJar(String name) throws Exception {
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
        Path jar = Files.createDirectories(installDir.resolve("lib")).resolve(name);
        try (OutputStream out = Files.newOutputStream(jar); JarOutputStream ignored = new JarOutputStream(out, manifest)) {
            return jar;
        }
    }

    private static void copyFolder(Path from, Path to) throws Exception {
        Files.createDirectories(to);
        try (Stream<Path> files = Files.list(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, to.resolve(file.getFileName().toString()));
            }
        }
    }

    private static String escape(Path path) {
        return path.toAbsolutePath().toString().replace("\\", "/");
    }
}
