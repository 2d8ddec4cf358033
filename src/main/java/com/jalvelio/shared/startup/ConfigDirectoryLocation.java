package com.jalvelio.shared.startup;

import java.io.File;

/**
 * Determine the configuration directory of an application.
 */
public interface ConfigDirectoryLocation {

    /**
     * Gets the configuration directory.
     *
     * @return a directory apparently used for configuration properties files
     */
    File getConfigDir();

}
