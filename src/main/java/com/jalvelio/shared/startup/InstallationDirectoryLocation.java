package com.jalvelio.shared.startup;

import java.io.File;

/**
 * Determine the installation directory of an application.
 */
public interface InstallationDirectoryLocation {

    /**
     * Gets the directory from where the application is running.
     *
     * @return a directory
     */
    File getInstallDir();

}
