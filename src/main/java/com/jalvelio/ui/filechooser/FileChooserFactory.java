/*
 * Creates read-only file choosers backed by the delegating file system view, either unrestricted
 * or rooted at a given folder. It also hands out a path-to-File creator for use off the UI thread.
 */
package com.jalvelio.ui.filechooser;

import com.jalvelio.ui.UiPreconditions;

import javax.swing.JFileChooser;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

import org.springframework.stereotype.Service;

@Service
public class FileChooserFactory {
    private final UiPreconditions uiPreconditions;
    private final DelegatingFileSystemView fileSystemView;
    private final RestrictedDelegatingFileSystemView restrictedDelegatingFileSystemView;

    public FileChooserFactory(UiPreconditions uiPreconditions, DelegatingFileSystemView fileSystemView,
                              RestrictedDelegatingFileSystemView restrictedDelegatingFileSystemView) {
        this.uiPreconditions = uiPreconditions;
        this.fileSystemView = fileSystemView;
        this.restrictedDelegatingFileSystemView = restrictedDelegatingFileSystemView;
    }

    public JFileChooser createFileChooser() {
        return createFileChooser(fileSystemView);
    }

    public JFileChooser createRestrictedFileChooser(String topLevelFolderPath) {
        // The restricted view is a single field shared by every chooser this factory makes, so
        // each call also resets the root for choosers created earlier.
        restrictedDelegatingFileSystemView.setRootDirectory(restrictedDelegatingFileSystemView.createFileObject(topLevelFolderPath));
        return createFileChooser(restrictedDelegatingFileSystemView);
    }

    private JFileChooser createFileChooser(FileSystemView fsv) {
        // This is a global UIManager default, set before the chooser is built so the chooser's UI
        // reads it.
        UIManager.put("FileChooser.readOnly", Boolean.TRUE);
        JFileChooser fc = new JFileChooser(fsv);
        CustomFileView customFileView = new CustomFileView(fc);
        fc.setFileView(customFileView);
        return fc;
    }

    public ChooserFileSystemFileCreator createChooserFileSystemFileCreator() {
        // The thread check runs each time the returned creator is called, not when the creator is
        // made.
        return path -> {
            uiPreconditions.checkBackgroundThread();
            return fileSystemView.createFileObject(path);
        };
    }

}
