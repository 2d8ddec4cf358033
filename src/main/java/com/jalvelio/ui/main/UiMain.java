/*
 * Starts the desktop UI. The static create method first builds a minimal environment without
 * Spring: pid file, locations, images, strings, application info, brand, look and feel, logging,
 * persisted settings and the main window. It passes these to a new Spring context as a
 * pre-registered singleton and returns the UiMain bean from that context. start must then be
 * called on the returned instance. It asks the backend over REST whether macOS full disk access is
 * missing, shows a warning if so, and then schedules the main window on the Swing event thread.
 */
package com.jalvelio.ui.main;

import com.jalvelio.common.PropertiesStringResource;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.log.LogConfig;
import com.jalvelio.dto.app.WebInfo;
import com.jalvelio.dto.files.FilesRequest;
import com.jalvelio.dto.files.FilesResponse;
import com.jalvelio.dto.files.Node;
import com.jalvelio.shared.app.ApplicationInfo;
import com.jalvelio.shared.app.ApplicationInfoLogger;
import com.jalvelio.shared.app.ApplicationInfoParser;
import com.jalvelio.shared.app.DefaultExceptionHandler;
import com.jalvelio.shared.startup.PidFile;
import com.jalvelio.ui.UiConfig;
import com.jalvelio.ui.UiFatalErrorHandler;
import com.jalvelio.ui.app.DefaultUiAppLocations;
import com.jalvelio.ui.app.UiAppLocations;
import com.jalvelio.ui.app.UiAppSettings;
import com.jalvelio.ui.app.UiAppSettingsPersistence;
import com.jalvelio.ui.app.UiPersistenceNodeResolver;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.macos.OSXExtensions;
import com.jalvelio.ui.model.UiBrand;
import com.jalvelio.ui.rest.RestEndPoint;
import com.google.common.collect.ImmutableMap;
import com.talrotro.shared.util.StringUtil;
import com.sun.jna.Platform;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InaccessibleObjectException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Optional;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.DefaultConfiguration;
import org.apache.logging.log4j.core.config.properties.PropertiesConfiguration;
import org.apache.logging.log4j.core.config.properties.PropertiesConfigurationBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Interface with the UI layer
 */
@Component
public class UiMain {

    /**
     * The logger is named "Startup" rather than after the class, and is shared by the static
     * bootstrap methods and the instance methods.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("Startup");

    private final MainWindowStarter mainWindowStarter;

    private final RestTemplate restTemplate;

    private final RestEndPoint restEndPoint;

    /** create an instance
     * @param restEndPoint rest endpoint info
     * @param restTemplate rest template for communication
     * @param mainWindowStarter starter which contains the main window holder
     */
    @Autowired
    private UiMain(final MainWindowStarter mainWindowStarter, final RestTemplate restTemplate,
            final RestEndPoint restEndPoint) {
        // Spring supplies these when create fetches the bean from the context, so an instance only
        // exists after the whole bootstrap has succeeded.
        this.mainWindowStarter = mainWindowStarter;
        this.restTemplate = restTemplate;
        this.restEndPoint = restEndPoint;
    }


    /**
     * Returns the context's UiMain bean. It returns empty when any Throwable is raised during
     * bootstrap, after a fatal-error handler has dealt with it, so callers should call start only
     * when a value is present.
     */
    public static Optional<UiMain> create(String[] args) {
        try {
            PidFile.writePidFile();
            final UiAppLocations locations = new DefaultUiAppLocations();

            // prepare minimal environment
            FileService fileService = FileService.INSTANCE;
            UiImages uiImages = new UiImages(fileService, locations);
            StringResource strRes = new PropertiesStringResource();

            ApplicationInfoParser applicationInfoParser = new ApplicationInfoParser(strRes);
            // Application info is parsed from the absolute path of the GUI jar directory and is
            // needed for both the brand and the startup log.
            ApplicationInfo applicationInfo = applicationInfoParser.parse(locations.getGuiJarDir().getAbsolutePath());

            UiLocalBrandBundle.Loader loader = new UiLocalBrandBundle.Loader(fileService);
            // The brand bundle must be loaded before the macOS platform setup and the window
            // title, since both take the brand.
            UiLocalBrandBundle brandBundle = loader.load(locations.getLocalBrandPropertiesFile());
            UiBrand brand = new UiBrand(brandBundle, applicationInfo);

            // On macOS the platform integration runs before the look and feel is chosen.
            if (Platform.isMac()) {
                // set application title etc. early in process
                OSXExtensions.initPlatform(uiImages, brand);
            }

            initializeLookAndFeel();

            // set global exception handler
            Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler());
            // This system property is set before logging is configured, so a log configuration
            // that refers to it sees the log directory.
            System.setProperty("backuppro.log.dir", locations.getLogDir().getAbsolutePath());

            // The log configuration is set up here. Failures before this point go to the outer
            // catch, and failures after it go to the inner catch.
            initializeLogging(locations.getLogSettingsFile());
            // logger must be all set beyond here

            try {
                // A missing install directory is only printed to standard output; startup carries
                // on.
                File installDir = locations.getInstallDir();
                if (!installDir.exists()) {
                    System.out.println("Installation directory does not exist");
                }

                ApplicationInfoLogger applicationInfoLogger = new ApplicationInfoLogger(strRes,
                        strRes.format("gui.application.name"));
                applicationInfoLogger.log(LOGGER, applicationInfo);

                // retrieve and configure persistence
                UiPersistenceNodeResolver uiPersistenceNodeResolver = new UiPersistenceNodeResolver();
                UiAppSettingsPersistence uiAppSettingsPersistence = new UiAppSettingsPersistence(locations);

                // Settings are loaded before the window factory, which sizes and places the main
                // window from them.
                UiAppSettings uiSettings = uiAppSettingsPersistence.load(uiPersistenceNodeResolver);

                // set the title of the main window in GNOME desktop-applications
                fixGnomeWindowTitle(strRes, brand);

                MainWindowFrameFactory mainWindowFrameFactory = new MainWindowFrameFactory(strRes, uiImages, uiSettings);
                // The main window frame is built outside Spring and handed to the context inside
                // ProvidedContext.
                MainWindowHolder mainWindowHolder = mainWindowFrameFactory.create(brand);

                UiConfig.ProvidedContext providedContext = new UiConfig.ProvidedContext(strRes, fileService, locations,
                        applicationInfo, uiPersistenceNodeResolver, uiAppSettingsPersistence, uiSettings, uiImages,
                        mainWindowHolder);

                // Refreshing the context creates all beans. An exception from any of them lands in
                // the inner catch.
                AnnotationConfigApplicationContext context = createContext(args, providedContext);

                return Optional.of(context.getBean(UiMain.class));
            }
            catch (Throwable t) {
                // This handles failures after logging is configured. The outer catch handles
                // earlier failures, such as the pid file, brand loading or the look and feel.
                UiFatalErrorHandler.handleStartupException(t);
            }
        }
        catch (Throwable t) {
            UiFatalErrorHandler.handleEarlyStartupException(t);
        }
        // Reached only after one of the two handlers has run.
        return Optional.empty();
    }

    /**
     * A remote endpoint gets a plain error message, because opening settings on this machine would
     * not grant access on the remote one. A local endpoint gets a dialog that can open the
     * settings.
     */
    private void requestFullDiskAccessWarning() {
        if (fullDiskAccessNeeded()) {
            LOGGER.info("Full disk access needs to be granted");
            if (restEndPoint.isRemote()) {
                JOptionPane.showMessageDialog(null,
                        "MacOS is preventing the Brightfold Backup Client from accessing some folders. Please allow 'Full Disk Access' permission on a remote machine.",
                        "Full Disk Access Permission",
                        JOptionPane.ERROR_MESSAGE);
            }
            else {
                displayLocalFullDiskAccessWarning();
            }
        }
    }

    private void displayLocalFullDiskAccessWarning() {
        // The current launch mechanism is saved here so the finally block can restore it after the
        // dialog temporarily switches it to FORK.
        final String LAUNCH_MECHANISM_SYSTEM_PROPERTY_KEY = "jdk.lang.Process.launchMechanism";
        String defaultLaunchMechanismSystemPropertyValue = System.getProperty(LAUNCH_MECHANISM_SYSTEM_PROPERTY_KEY);

        //Custom button text
        JFrame frame = new JFrame();
        // The dialog is modal and owned by a hidden frame, so setVisible(true) blocks until the
        // listener hides it.
        JDialog dialog = new JDialog(frame, "Full Disk Access Permission", true);
        try {

            // The second option's text is compared with the pane's value to detect the settings
            // button.
            Object[] options = {"Ok", "Open System Preferences"};
            String OPTION_OPEN_SYSTEM_PREFERENCES = (String) options[1];

            JOptionPane optionPane = new JOptionPane(
                    "MacOS is preventing the Brightfold Backup Client from accessing some folders. Please allow 'Full Disk Access' permission.",
                    JOptionPane.ERROR_MESSAGE,
                    JOptionPane.DEFAULT_OPTION,
                    null,
                    options
            );

            dialog.setContentPane(optionPane);
            optionPane.addPropertyChangeListener(e -> {
                // The listener reacts only to value changes from this pane while the dialog is
                // showing, and ignores other property events.
                if (dialog.isVisible()
                        && e.getSource() == optionPane
                        && e.getPropertyName().equals(JOptionPane.VALUE_PROPERTY)) {
                    // The dialog is closed when value != null;
                    if (OPTION_OPEN_SYSTEM_PREFERENCES.equals(e.getNewValue())) {
                        try {
                            // launch the process with the FORK mechanism
                            System.setProperty(LAUNCH_MECHANISM_SYSTEM_PROPERTY_KEY, "FORK");
                            // open the Full Disk Access privacy settings
                            Process p = Runtime.getRuntime()
                                    .exec(new String[]{"zsh", "-c",
                                            "open \"x-apple.systempreferences:com.apple.preference.security?Privacy_AllFiles\""});
                            // The thread waits for the open command to exit before clearing the
                            // value. Clearing the value keeps the dialog open so the user can come
                            // back and press Ok.
                            p.waitFor();
                            // reset the value so the prompt stays open
                            optionPane.setValue(null);
                        } catch (IOException | InterruptedException ex) {
                            // The checked exception is rethrown unchecked from inside the
                            // listener.
                            throw new RuntimeException(ex);
                        }
                    } else if (e.getNewValue() != null) {
                        // Any other non-null value, such as Ok, hides and disposes both the dialog
                        // and its frame, which lets setVisible at the call below return.
                        dialog.setVisible(false);
                        dialog.dispose();
                        frame.setVisible(false);
                        frame.dispose();
                    }
                }
            });
            dialog.pack();
            // This call blocks here until the dialog is hidden.
            dialog.setVisible(true);
        }
        finally {
            // restore launch mechanism system property to default value
            if (StringUtil.isNullOrEmpty(defaultLaunchMechanismSystemPropertyValue)) {
                // A null or empty original value clears the property rather than setting it to an
                // empty string.
                System.clearProperty(LAUNCH_MECHANISM_SYSTEM_PROPERTY_KEY);
            }
            else {
                System.setProperty(LAUNCH_MECHANISM_SYSTEM_PROPERTY_KEY, defaultLaunchMechanismSystemPropertyValue);
            }
            // The dialog is still visible only when showing it threw, so the window and frame are
            // disposed here too.
            if (dialog.isVisible()) {
                dialog.setVisible(false);
                dialog.dispose();
                frame.setVisible(false);
                frame.dispose();
            }
        }

    }

    @SuppressFBWarnings
    private boolean fullDiskAccessNeeded() {
        // The backend's /info response decides whether the check applies. Only an OS short name
        // starting with "mac", in any case, leads to the file probe.
        WebInfo webInfo = restTemplate.getForObject(
                restEndPoint.getBaseUri() + "/info",
                WebInfo.class
        );

        if (webInfo.getOs().getShortName().toLowerCase().startsWith("mac")) {
            // These are the path segments of a protected macOS directory under Library. If the
            // backend cannot list its contents, full disk access is taken to be missing.
            final String[] testPath = {"", "Library", "Application Support", "com.apple.TCC"};
            ResponseEntity<FilesResponse> responseEntity =
                    restTemplate.exchange(
                            restEndPoint.getBaseUri() + "/local/files",
                            HttpMethod.POST,
                            new HttpEntity<>(new FilesRequest(testPath), new HttpHeaders()),
                            FilesResponse.class);
            FilesResponse body = responseEntity.getBody();

            // A non-OK status or an empty body counts as access being present, so no warning is
            // shown.
            if (responseEntity.getStatusCode() == HttpStatus.OK && body != null) {
                return systemFileNotReturned(body.getNode());
            }
        }
        return false;
    }

    /**
     * A null node means nothing was returned, so access is treated as missing. Otherwise the
     * deepest node decides. For example, a chain Library, Application Support, com.apple.TCC whose
     * last node has no children gives true.
     */
    private boolean systemFileNotReturned(final Node node) {
        if (node == null) {
            return true;
        }
        Node lastNode = getLastNode(node);
        return lastNode == null || lastNode.getChildren().isEmpty();
    }

    private Node getLastNode(Node node) {
        // The method recurses through getNode until a node has no child node, and returns that
        // deepest node.
        return node.getNode() == null ? node : getLastNode(node.getNode());
    }

	/**
	 * If we are in the Gnome desktop (XToolkit), sets the application class
	 * name of the toolkit to the window title.
	 */
    private static void fixGnomeWindowTitle(StringResource strRes, UiBrand brand) {
		// This runs only on Linux. It writes the toolkit's private awtAppClassName field through
		// reflection.
		if (Platform.isLinux()) {
			LOGGER.info("Fixing Gnome Desktop window title");
			try {
				Toolkit xToolkit = Toolkit.getDefaultToolkit();
				// A toolkit without this field throws NoSuchFieldException, which is caught and
				// logged below.
				Field awtAppClassNameField = xToolkit.getClass().getDeclaredField("awtAppClassName");
				// This throws InaccessibleObjectException when the toolkit's module is not opened
				// to this code; that case gets its own warning.
				awtAppClassNameField.setAccessible(true);

                String windowTitle = WindowTitleFactory.getWindowTitle(strRes, brand);

				awtAppClassNameField.set(xToolkit, windowTitle);
			}
			catch (InaccessibleObjectException ex) {
				LOGGER.warn("Could not set window title for Gnome Desktop: XToolkit is not accessible");
			}
			catch (Exception ex) {
				LOGGER.warn("Could not set window title for Gnome Desktop", ex);
			}
		}
	}

    /**
     * Only RestClientException from the check is logged, so the window still starts when the
     * backend is unreachable. A local warning dialog is modal, so this method waits until it is
     * dismissed.
     */
    public void start() {
        try {
            requestFullDiskAccessWarning();
        }
        catch (RestClientException e) {
            LOGGER.warn("Could not check full disk access", e);
        }

        // The main window is created later on the Swing event dispatch thread.
        SwingUtilities.invokeLater(mainWindowStarter::start);
    }

    private static AnnotationConfigApplicationContext createContext(String[] args, UiConfig.ProvidedContext providedContext) {
        AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
        // The production profile selects which profile-specific beans UiConfig registers.
        ctx.getEnvironment().setActiveProfiles("production");

        // addFirst gives the command-line source the highest precedence. The raw argument array is
        // stored under the key commandLineArguments.
        ctx.getEnvironment().getPropertySources().addFirst(
                new MapPropertySource(
                        "cli", ImmutableMap.of("commandLineArguments", args)
                )
        );

        // This is registered before UiConfig and before refresh, so beans can inject the objects
        // built in create.
        ctx.getBeanFactory().registerSingleton("providedContext", providedContext);

        ctx.register(UiConfig.class);
        ctx.refresh();
        return ctx;
    }

	/**
	 * Setup the look and feel of the user interface
	 */
	private static void initializeLookAndFeel() {
		try {
			// Windows uses the system look and feel; every other platform uses the cross-platform
			// one.
			if (Platform.isWindows())
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			else
				UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		}
		catch (Exception e) {
			// Any look-and-feel failure is only logged, and Swing keeps its current look and feel.
			LOGGER.warn("Failed to configure local system look and feel.", e);
		}
	}

	private static void initializeLogging(File propertiesFile) {
        try {
            Path path = propertiesFile.toPath();
            // The bundled default configuration is copied when the file is missing or its name
            // property does not match LogConfig.NAME.
            if (!isLogConfigPresent(propertiesFile)) {
                // copy the default log configuration file if not already present
                try (InputStream stream = UiMain.class.getResourceAsStream("/ui-log.properties")) {
                    // TRUNCATE_EXISTING makes the bundled default replace an outdated file
                    // completely instead of leaving its old tail behind.
                    Files.write(path, stream.readAllBytes(), StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                            StandardOpenOption.TRUNCATE_EXISTING);
                }
            }

            // The file is read again and turned into a log4j properties configuration that
            // replaces the current one.
            try (InputStream inputStream = Files.newInputStream(path, StandardOpenOption.READ)) {
                Properties properties = new Properties();
                properties.load(inputStream);

                PropertiesConfiguration config = new PropertiesConfigurationBuilder()
                        .setRootProperties(properties)
                        .build();

                Configurator.reconfigure(config);
            }
        }
        catch (Exception e) {
            // setup default logging in case of problems with custom configuration
            Configurator.reconfigure(new DefaultConfiguration());
            // Any failure in copying, reading or parsing falls back to log4j's default
            // configuration at INFO level, so logging still works.
            Configurator.setRootLevel(Level.INFO);
            LOGGER.error("Failed to configure logging", e);
        }
    }

    /**
     * An IOException while reading the file propagates to initializeLogging and triggers the
     * fallback configuration there.
     */
    private static boolean isLogConfigPresent(File logProperties) throws IOException {
        if (!logProperties.exists()) {
            return false;
        }

        Properties properties = new Properties();
        try (BufferedReader reader = Files.newBufferedReader(logProperties.toPath())) {
            properties.load(reader);
            String configName = properties.getProperty("name");

            // A missing name property yields false, because equalsIgnoreCase(null) is false, so
            // the file gets overwritten.
            return LogConfig.NAME.equalsIgnoreCase(configName);
        }
    }
}
