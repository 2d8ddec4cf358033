package com.jalvelio.ui.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.jalvelio.common.PropertiesStringResource;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.service.web.LocalWebServer;
import com.jalvelio.shared.app.ApplicationInfo;
import com.jalvelio.shared.app.ApplicationInfoParser;
import com.jalvelio.ui.UiConfig;
import com.jalvelio.ui.app.DefaultUiAppLocations;
import com.jalvelio.ui.app.UiAppArguments;
import com.jalvelio.ui.app.UiAppLocations;
import com.jalvelio.ui.app.UiAppSettings;
import com.jalvelio.ui.app.UiAppSettingsPersistence;
import com.jalvelio.ui.app.UiPersistenceNodeResolver;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiBrand;
import com.jalvelio.testing.TestService;
import com.jalvelio.ui.rest.RestEndPoint;
import com.google.common.collect.ImmutableMap;

import java.awt.GraphicsEnvironment;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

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

    @TempDir
    static Path installDir;

    private static String previousHeadless;
    private static TestService service;

    /**
     * Order matters: checkoutRun is read from user.dir before TestService points user.dir at the
     * installation, and the images, the GUI jar and the headless property must all be in place
     * before the service starts.
     */
    @BeforeAll
    static void startService() throws Exception {
        // The UI reads its images from the installation: those of the checkout's run/ (TestService
        // copies the brand).
        // Images go under brand/images, which UiImages reads by absolute path; its fallback,
        // images/ under the process's working directory, cannot be moved by setting user.dir.
        Path checkoutRun = Path.of(System.getProperty("user.dir"), "run").toAbsolutePath();
        // copyFolder copies one level and does not replace existing files, so the target must not
        // already hold these names.
        copyFolder(checkoutRun.resolve("images"), installDir.resolve("brand").resolve("images"));
        // The UI parses its application info from its own jar location, so lib/a5gui.jar is
        // written next to a5service.jar.
        TestService.writeJar(installDir, "a5gui.jar");
        // Surefire may run headless; the main window frame needs the display that DISPLAY names.
        previousHeadless = System.setProperty("java.awt.headless", "false");
        service = new TestService(installDir);
    }

    /**
     * service is null if start-up failed. The headless property is restored to its earlier value,
     * or cleared if there was none.
     */
    @AfterAll
    static void stopService() {
        if (service != null) {
            service.close();
        }
        if (previousHeadless == null) {
            System.clearProperty("java.awt.headless");
        }
        else {
            System.setProperty("java.awt.headless", previousHeadless);
        }
    }

    @Test
    void uiContextConnectsToTheService() throws Exception {
        // This skips rather than fails. isHeadless also reflects the property set in @BeforeAll,
        // and the frame created below needs a display.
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
        // Creating the main window frame needs a display; this is why the assumption above comes
        // first.
        MainWindowHolder mainWindowHolder = new MainWindowFrameFactory(strRes, uiImages, uiSettings).create(brand);
        UiConfig.ProvidedContext providedContext = new UiConfig.ProvidedContext(strRes, fileService, locations,
                applicationInfo, nodeResolver, settingsPersistence, uiSettings, uiImages, mainWindowHolder);

        // The try makes sure the context is closed even when refresh fails.
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        try {
            context.getEnvironment().setActiveProfiles("production");
            // addFirst puts these arguments ahead of every other property source, so they win over
            // any other commandLineArguments.
            context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("cli",
                    ImmutableMap.of("commandLineArguments", new String[] {"-backupnow"})));
            // Registered before register and refresh, so UiConfig's beans can receive the provided
            // pieces.
            context.getBeanFactory().registerSingleton("providedContext", providedContext);
            context.register(UiConfig.class);
            // Refreshing loads the brand from the service (UiBrandBundle): it fails when the
            // service cannot be reached.
            context.refresh();

            assertNotNull(context.getBean(UiMain.class));
            // A lone -backupnow asks for a backup once the UI is connected.
            assertTrue(context.getBean(UiAppArguments.class).isBackupNow());
            RestEndPoint endPoint = context.getBean(RestEndPoint.class);
            // The UI must point at the local service: the same port the service bound, and its
            // context path.
            assertFalse(endPoint.isRemote());
            URI base = URI.create(endPoint.getBaseUri());
            assertEquals(service.port(), base.getPort());
            assertEquals(LocalWebServer.CONTEXT_PATH, base.getPath());
        }
        finally {
            context.close();
        }
    }

    /**
     * Copies one level only. Files.copy without options throws if a file of that name already
     * exists.
     */
    private static void copyFolder(Path from, Path to) throws Exception {
        Files.createDirectories(to);
        try (Stream<Path> files = Files.list(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, to.resolve(file.getFileName().toString()));
            }
        }
    }
}
