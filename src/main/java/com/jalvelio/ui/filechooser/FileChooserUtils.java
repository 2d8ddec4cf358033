/*
 * Selects a file, or sets the current directory, in a chooser. The File is built through the
 * chooser's own file system view so the path resolves the way that view does.
 */
package com.jalvelio.ui.filechooser;

import com.google.common.base.Preconditions;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileChooserUtils {
    static Logger LOGGER = LoggerFactory.getLogger(FileChooserUtils.class);

    public static void selectFile(JFileChooser fc, String filePath) {
        File selectedFile = nonNullFileSystemView(fc).createFileObject(filePath);
        LOGGER.debug("Selection result is {}", selectedFile.getAbsolutePath());
        fc.setSelectedFile(selectedFile);
    }

    public static void selectDirectory(JFileChooser fc, String directoryPath) {
        File selectedDirectory = nonNullFileSystemView(fc).createFileObject(directoryPath);
        LOGGER.debug("Selection result is {}", selectedDirectory.getAbsolutePath());
        fc.setCurrentDirectory(selectedDirectory);
    }

    private static FileSystemView nonNullFileSystemView(JFileChooser fc) {
        // Throws NullPointerException when the chooser has no file system view.
        return Preconditions.checkNotNull(fc.getFileSystemView());
    }
}
