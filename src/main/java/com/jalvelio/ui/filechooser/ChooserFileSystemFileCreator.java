package com.jalvelio.ui.filechooser;

import java.io.File;

/**
 * Wraps the delegating file system view and exposes only its {@code createFileObject(String)}.
 */
public interface ChooserFileSystemFileCreator {
    /**
     * Returns a file object for the given path.
     */
    File createFileObject(String path);
}
