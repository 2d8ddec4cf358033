/*
 * Shows a Swing file or directory chooser and returns the picked file, or empty when the dialog is
 * not approved. Every public method goes through one private helper, which must run on the UI
 * thread. Only the cached-path directory chooser reads and updates the shared lastDirectory, so
 * later calls to it open where the previous one was left.
 */
package com.jalvelio.ui.filechooser.local;

import com.jalvelio.ui.UiPreconditions;

import java.io.File;
import java.util.Optional;

import javax.swing.JFileChooser;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UiLocalFileChooserFactory {

    private final UiPreconditions uiPreconditions;

    /**
     * Starts null, so the first cached-path chooser opens at JFileChooser's default directory;
     * only showDirectoryChooserUsingCachedPath reads or writes it.
     */
    private File lastDirectory = null;

    @Autowired
    public UiLocalFileChooserFactory(UiPreconditions uiPreconditions) {
        this.uiPreconditions = uiPreconditions;
    }

    public Optional<File> showDirectoryChooserUsingCachedPath(java.awt.Component parent) {
        return showChooser(parent, lastDirectory, true, JFileChooser.DIRECTORIES_ONLY);
    }

    public Optional<File> showDirectoryChooser(java.awt.Component parent, File directory) {
        return showChooser(
            parent, directory, false, JFileChooser.DIRECTORIES_ONLY);
    }

    public Optional<File> showFileChooser(java.awt.Component parent, File directory) {
        return showChooser(
            parent, directory, false, JFileChooser.FILES_ONLY);
    }

    private Optional<File> showChooser(
        java.awt.Component parent, File selectedDirectory, boolean rememberDirectory, int fileSelectionMode
    ) {
        uiPreconditions.checkUiThread();

        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(fileSelectionMode);
        // A null directory makes JFileChooser open at its default location rather than failing.
        chooser.setCurrentDirectory(selectedDirectory);

        // The call blocks until the user closes the dialog; the return code is checked below.
        int dialog = chooser.showSaveDialog(parent);
        // The directory is remembered even when the dialog is cancelled, so cancelling still moves
        // the cached start point.
        if (rememberDirectory) {
            lastDirectory = chooser.getCurrentDirectory();
        }
        if (dialog != JFileChooser.APPROVE_OPTION) {
            return Optional.empty();
        }

        File directory = chooser.getSelectedFile();
        return Optional.of(directory);
    }

}
