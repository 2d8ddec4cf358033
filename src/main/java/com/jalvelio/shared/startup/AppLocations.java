package com.jalvelio.shared.startup;

import java.io.File;
import java.util.Optional;

/**
 * Collected startup locations of an application. Any setup properties files and sub-path configuration properties files
 * are parsed and various locations are interpreted. Tries to collect all the startup location files into a single
 * place.
 */
public interface AppLocations extends InstallationDirectoryLocation, ConfigDirectoryLocation,
        DefaultLogDirectoryLocation, SharedProgramDataDirectoryLocation, SetupPropertiesFileLocation {

    /**
     * Gets the directory of any libraries.
     *
     * @return the library directory. Must not be &lt;code&gt;null&lt;/code&gt;
     */
    File getLibraryDir();

    /**
     * Gets a location of a directory to hold log files.
     *
     * @return a log directory. Cannot be &lt;code&gt;null&lt;/code&gt;
     */
    File getLogDir();

    /**
     * Returns the folder storing brand specific customization.
     *
     * @return Root of the brand folder (not null)
     */
    File getBrandDir();

    /**
     * The optional group label read from the setup properties.
     */
    Optional<String> getGroup();

}
