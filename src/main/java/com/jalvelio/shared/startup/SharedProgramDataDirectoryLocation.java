package com.jalvelio.shared.startup;

import java.io.File;

/**
 * Determine the location of some shared program data.
 */
public interface SharedProgramDataDirectoryLocation {

    /**
     * Gets the directory that all different program parts may store common
     * data together.
     *
     * @return a directory
     */
    File getSharedProgramDataDir();

}
