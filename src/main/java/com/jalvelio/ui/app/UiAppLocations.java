package com.jalvelio.ui.app;

import com.jalvelio.shared.startup.AppLocations;

import java.io.File;
import java.nio.file.Path;

/**
 * Properties related to the locations of disk-based resources used by the application.
 * The method names refer to the owned properties being accessed rather than what purpose they have.
 */
public interface UiAppLocations extends AppLocations, com.jalvelio.ui.app.UiSettingsLocation {

    /**
     * Path to the log settings file, typically in the config directory.
     * @return The log settings file.
     */
    File getLogSettingsFile();

    /**
     * Path to the UI application binary file.
     * @return The Java archive file containing the application code.
     */
    default File getGuiJarDir() {
        // Despite the method name, this returns the jar file itself inside the library directory,
        // not a directory.
        return new File(getLibraryDir(), "a5gui.jar");
    }

    /**
     * Path to the local brand settings file, which is in the brand directory.
     * @return The brand settings file.
     */
    default File getLocalBrandPropertiesFile() {
        // Only the file name is fixed here; the directory comes from getBrandDir().
        return new File(getBrandDir(), "brand.properties");
    }

    /**
     * Path to the web server connection settings.
     * 
     * @return The web server address file.
     */
    default Path getWebServerAddressPath() {
        // Returned as a Path, unlike the File-based getters above; the file need not exist.
        return getConfigDir().toPath().resolve("webserver.json");
    }
}
