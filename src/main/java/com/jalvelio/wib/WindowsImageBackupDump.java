package com.jalvelio.wib;

import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.SelectionModelCustomizer;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.file.FeatureFileSelections;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.dump.Dump;
import com.jalvelio.indexio.ExtraKeyInfo;
import com.jalvelio.selection.Authority;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Customizes file selections and the index for Windows Image Backup output
 */
class WindowsImageBackupDump implements Dump {

    /**
     * Supplies file selections, index handling and cleanup for the wbadmin dump; cleanup runs on
     * close.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsImageBackupDump.class);

    /**
     * Key used in <tt>extra</tt> section of Index to store the name of the computer
     * that was backed up.
     */
    public static final ExtraKeyInfo WIB_COMPUTER_NAME =
        new ExtraKeyInfo("WIB_COMPUTER_NAME", false);

    /**
     * Key in the index extra section for the name of the current dated backup directory.
     */
    public static final ExtraKeyInfo WIB_BACKUP_DIRECTORY_NAME =
        new ExtraKeyInfo("WIB_BACKUP_DIRECTORY_NAME", false);

    private final TreePath windowsImageBackupPath;
    private final Optional<WindowsImageBackupOutputInfo> outputInfo;
    private final Runnable cleanup;

    /**
     *
     * @param outputInfo
     * absent if there is no current Windows Image Backup output
     */
    WindowsImageBackupDump(final TreePath windowsImageBackupPath,
            final Optional<WindowsImageBackupOutputInfo> outputInfo, final Runnable cleanup) {
        Preconditions.checkNotNull(windowsImageBackupPath, "windowsImageBackupPath");
        Preconditions.checkNotNull(outputInfo, "outputInfo");
        Preconditions.checkNotNull(cleanup, "cleanup");

        this.windowsImageBackupPath = windowsImageBackupPath;
        this.outputInfo = outputInfo;
        this.cleanup = cleanup;
    }

    /**
     * @see #getOfflineSelectionModelCustomizer()
     */
    @Override
    public SelectionModelCustomizer getFileSelectionModelCustomizer() {
        return editor -> {

            // With fresh output only the computer folder is added to the primary selection, and
            // older dated directories under it are taken back out.
            if (outputInfo.isPresent()) {

                final WindowsImageBackupOutputInfo info = outputInfo.get();

                // add current dump to index
                editor.getLayerEditor(Authority.PrimaryFeature).includeNode(
                    info.getComputerPath(windowsImageBackupPath));

                // remove older backups from index
                for (final TreePath oldDumpPath : info.getOldBackupDirectoryPaths(windowsImageBackupPath)) {
                    // The exclusions come after the include, so each old directory is cut out of
                    // the folder added above.
                    editor.getLayerEditor(Authority.PrimaryFeature).excludeNode(oldDumpPath);
                }
            }
            else {
                // primary backup feature selects all files in the dump
                editor.getLayerEditor(Authority.PrimaryFeature).includeNode(windowsImageBackupPath);
            }

            // remove dump from secondary selections
            editor.getLayerEditor(Authority.SecondaryFeature).excludeNode(windowsImageBackupPath);

            return new FeatureFileSelections(FeatureType.WINDOWS_IMAGE_BACKUP, editor);
        };
    }

    /**
     * If no current backup exist on computer then select all files.
     * @see #getFileSelectionModelCustomizer()
     */
    @Override
    public SelectionModelCustomizer getOfflineSelectionModelCustomizer() {
        return editor -> {

            // When output exists the online customizer has already made the selection.
            if (outputInfo.isPresent()) {
                // nothing to change
                return new FeatureFileSelections(FeatureType.WINDOWS_IMAGE_BACKUP, editor);
            }

            LOGGER.debug("Windows Image Backup dump path '{}' unavailable", windowsImageBackupPath.getFullPath(Joiner.on(File.separatorChar)));

            // include all for primary feature
            editor.getLayerEditor(Authority.PrimaryFeature).includeNode(windowsImageBackupPath);

            return new FeatureFileSelections(FeatureType.WINDOWS_IMAGE_BACKUP, editor);
        };
    }

    @Override
    public IndexCustomizer getIndexCustomizer() {

        if (!outputInfo.isPresent()) {
            // Without fresh output the previous header is kept so the index still describes the
            // last dump.
            return new WindowsImageBackupPreservePreviousIndexCustomizer(windowsImageBackupPath);
        }

        return new WindowsImageBackupIndexCustomizer(windowsImageBackupPath, outputInfo.get());
    }


    @Override
    public String status(final StringResource strRes) {
        return strRes.getString("saving.image");
    }

    @Override
    public Optional<String> closeStatus(final StringResource strRes) {
        return Optional.empty();
    }

    @Override
    public void close() throws IOException {
        // Deleting old dumps only at close lets the dump be read before files are removed.
        this.cleanup.run();
    }
}
