package com.jalvelio.common;

import java.nio.file.Path;

/**
 * The folder where the application keeps its own working files (temporary files, database dumps).
 */
public interface ApplicationStoragePath {
    /**
     * This is the root for the application's working files; temporary files and dumps go under it.
     */
    Path getPath();
}
