/*
 * Index customizer used when a current backup output is known. Its header customizer writes that
 * output's computer name and current directory name into the index header, and its rewrite
 * function maps entry paths under the previous header's backup directory onto the current one.
 * Both are built only when their conditions hold, otherwise empty is returned.
 */
package com.jalvelio.wib;

import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.IndexHeaderCustomizer;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.RewritePathFunction;
import com.jalvelio.indexio.IndexHeader;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;

import java.util.Optional;

/**
 * Customizes index based on the outputs of Windows Image Backup
 */
class WindowsImageBackupIndexCustomizer implements IndexCustomizer {

    private final TreePath windowsImageBackupPath;
    private final WindowsImageBackupOutputInfo outputInfo;

    public WindowsImageBackupIndexCustomizer(
            final TreePath windowsImageBackupPath,
            final WindowsImageBackupOutputInfo outputInfo) {
        this.windowsImageBackupPath = windowsImageBackupPath;
        this.outputInfo = outputInfo;
    }

    @Override
    public Optional<IndexHeaderCustomizer> createIndexHeaderCustomizer(
            final TreePath mountPoint, final Optional<IndexHeader> previousIndexHeader) {
        // A mount point that does not contain the backup path gets no header customizer.
        if (!this.windowsImageBackupPath.startsWith(mountPoint)) {
            return Optional.empty();
        }

        return Optional.of(new WindowsImageBackupIndexHeaderCustomizer(outputInfo));
    }


    @Override
    public Optional<Function<IndexEntry, IndexEntry>> createRewriteFunction(
            final IndexHeader header) {

        // Without both backup keys in the header there is no previous location to rewrite from, so
        // no function is returned.
        WindowsImageBackupIndexHeader wibHeader = new WindowsImageBackupIndexHeader(header);

        if (!wibHeader.isWindowsImageBackupOutputPresent()) {
            return Optional.empty();
        }

        WindowsImageBackupOutputInfo previousOutputInfo = wibHeader.getOutputInfo();

        // Example: previous header holds PC1 and Backup A, current output holds PC1 and Backup B;
        // the rewrite runs from image path/PC1/Backup A to image path/PC1/Backup B.
        final TreePath sourcePath = previousOutputInfo.getCurrentBackupDirectoryPath(
            this.windowsImageBackupPath);

        final TreePath targetPath = this.outputInfo.getCurrentBackupDirectoryPath(
            windowsImageBackupPath);

        // Paths of different lengths throw IllegalArgumentException instead of producing a rewrite
        // function.
        Preconditions.checkArgument(
            sourcePath.getElementCount() == targetPath.getElementCount(),
            "source and target must have the same length");

        return Optional.of(new RewritePathFunction(sourcePath, targetPath));
    }
}
