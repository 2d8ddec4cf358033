package com.jalvelio.shared.startup;

import java.nio.file.Path;

/**
 * Java properties files are used for setup and configuration of the applications.
 * This interface states that the path is known for the location of the
 * {@code setup.properties} file.
 */
public interface SetupPropertiesFileLocation {

    /**
     * Gets the path to the {@code setup.properties} file. The file should
     * exist on the installation.
     *
     * @return the path
     */
    Path getSetupPropertiesFileLocation();

}
