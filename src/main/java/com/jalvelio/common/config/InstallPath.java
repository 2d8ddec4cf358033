package com.jalvelio.common.config;

import java.nio.file.Path;

/**
 * The installation directory of the client; install-relative files resolve against it.
 */
public interface InstallPath {

    /**
     * Resolves a file name against the installation directory.
     *
     * @param filename name of the file inside the installation directory
     * @return the path of that file
     */
    Path resolve(String filename);
}
