/*
 * Read-only view over an index header that detects and extracts the backup computer name and
 * current backup directory name stored in its extra section, the same keys written by
 * WindowsImageBackupIndexHeaderCustomizer.
 */
package com.jalvelio.wib;

import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.indexio.ExtraKeyInfo;
import com.jalvelio.indexio.IndexHeader;
import com.google.common.collect.ImmutableList;

import java.util.Collections;

/**
 * View for reading information from <tt>IndexHeader</tt> about
 * Windows Image Backup output.
 */
class WindowsImageBackupIndexHeader {

    private final IndexHeader indexHeader;

    public WindowsImageBackupIndexHeader(final IndexHeader indexHeader) {
        this.indexHeader = indexHeader;
    }

    /**
     * True only when both keys are present; callers check this before getOutputInfo.
     */
    public boolean isWindowsImageBackupOutputPresent() {

        final ImmutableList<ExtraKeyInfo> keys = indexHeader.getExtraMapKeys();

        return keys.contains(WindowsImageBackupDump.WIB_COMPUTER_NAME) &&
            keys.contains(WindowsImageBackupDump.WIB_BACKUP_DIRECTORY_NAME );
    }

    /**
     * Assumes both keys are present. The returned info lists no old directories, and an empty
     * stored computer name makes its constructor throw IllegalArgumentException.
     */
    public WindowsImageBackupOutputInfo getOutputInfo() {
        final ExtraMap extra = indexHeader.getExtra();
        final String previousComputerName = extra.get(
            WindowsImageBackupDump.WIB_COMPUTER_NAME.getKey()).getText();

        final String previousBackupDirectoryName = extra.get(
            WindowsImageBackupDump.WIB_BACKUP_DIRECTORY_NAME.getKey()).getText();

        // only the current directory name is stored in the header
        return new WindowsImageBackupOutputInfo(previousComputerName,
            Collections.singletonList(previousBackupDirectoryName));
    }
}
