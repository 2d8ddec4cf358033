/*
 * Index customizer used when no current backup output exists. It copies the backup keys from the
 * previous index header into the new one, so the record of the last dump carries forward, and
 * never rewrites entry paths.
 */
package com.jalvelio.wib;

import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.IndexHeaderCustomizer;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.indexio.IndexHeader;
import com.google.common.base.Function;

import java.util.Optional;

/**
 * Use previous header to retain the same output that WIB dumped
 */
class WindowsImageBackupPreservePreviousIndexCustomizer implements IndexCustomizer {

    private final TreePath windowsImageBackupPath;

    public WindowsImageBackupPreservePreviousIndexCustomizer(
            final TreePath windowsImageBackupPath) {
        this.windowsImageBackupPath = windowsImageBackupPath;
    }

    @Override
    public Optional<IndexHeaderCustomizer> createIndexHeaderCustomizer(
            final TreePath mountPoint, final Optional<IndexHeader> previousIndexHeader) {

        // Empty results when the mount point does not contain the backup path, there is no
        // previous header, or that header lacks either backup key.
        if (!this.windowsImageBackupPath.startsWith(mountPoint)) {
            return Optional.empty();
        }
        else if (!previousIndexHeader.isPresent()) {
            return Optional.empty();
        }

        WindowsImageBackupIndexHeader wsbHeader =
            new WindowsImageBackupIndexHeader(previousIndexHeader.get());

        if (!wsbHeader.isWindowsImageBackupOutputPresent()) {
            return Optional.empty();
        }


        // The previous computer name and directory name are written back unchanged.
        return Optional.of(
            new WindowsImageBackupIndexHeaderCustomizer(wsbHeader.getOutputInfo()));
    }

    @Override
    public Optional<Function<IndexEntry, IndexEntry>> createRewriteFunction(
            final IndexHeader header) {

        // No new dump moved anything, so recorded paths stay as they are.
        return Optional.empty();
    }
}
