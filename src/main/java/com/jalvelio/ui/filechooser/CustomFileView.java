package com.jalvelio.ui.filechooser;

import java.io.File;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;
import javax.swing.filechooser.FileView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File view of a chooser that asks the chooser's own file system view (which may browse the
 * service's machine over REST) for names, descriptions, icons and traversability, instead of
 * the look and feel's view, which reads the local disk.
 */
public class CustomFileView extends FileView {
    private static final Logger LOGGER = LoggerFactory.getLogger(CustomFileView.class);

    private final JFileChooser fileChooser;

    public CustomFileView(JFileChooser fileChooser) {
        this.fileChooser = fileChooser;
    }

    /**
     * The view is read from the chooser on every call, so a file system view set on the chooser
     * later is picked up.
     */
    private FileSystemView fileSystemView() {
        return fileChooser.getFileSystemView();
    }

    @Override
    public String getName(File f) {
        // A null result from a FileView lets the look and feel use its own value instead; the
        // other null returns here work the same way.
        if (f == null) {
            return null;
        }
        String name = fileSystemView().getSystemDisplayName(f);
        // Roots such as "C:\" or "/" have an empty file name; the path names them.
        if (name == null || name.isEmpty()) {
            name = f.getName().isEmpty() ? f.getPath() : f.getName();
        }
        return name;
    }

    @Override
    public String getTypeDescription(File f) {
        return f == null ? null : fileSystemView().getSystemTypeDescription(f);
    }

    @Override
    public Icon getIcon(File f) {
        if (f == null) {
            return null;
        }
        try {
            return fileSystemView().getSystemIcon(f);
        } catch (RuntimeException e) {
            // The look and feel's default icon is used when the view has none for the file.
            LOGGER.debug("No icon for {}", f, e);
            return null;
        }
    }

    @Override
    public Boolean isTraversable(File f) {
        return f == null ? null : fileSystemView().isTraversable(f);
    }
}
