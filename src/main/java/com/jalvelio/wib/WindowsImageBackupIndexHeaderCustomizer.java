/*
 * Supplies the two backup keys and their values for an index header's extra section, all taken
 * from one output info.
 */
package com.jalvelio.wib;

import com.jalvelio.common.IndexHeaderCustomizer;
import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.indexio.ExtraKeyInfo;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

class WindowsImageBackupIndexHeaderCustomizer implements IndexHeaderCustomizer {

    private final WindowsImageBackupOutputInfo outputInfo;

    public WindowsImageBackupIndexHeaderCustomizer(
            final WindowsImageBackupOutputInfo outputInfo) {
        this.outputInfo = outputInfo;
    }

    @Override
    public ImmutableList<ExtraKeyInfo> getKeys() {
        // The keys listed here match those filled in getData, so a reader finds both.
        return ImmutableList.of(WindowsImageBackupDump.WIB_BACKUP_DIRECTORY_NAME,
            WindowsImageBackupDump.WIB_COMPUTER_NAME);
    }

    @Override
    public ExtraMap getData() {

        ExtraData computerNameData = ExtraData.of(outputInfo.getComputerName());
        // Only the current directory name goes into the header; old directory names are never
        // written.
        ExtraData backupDirectoryNameData = ExtraData.of(outputInfo.getCurrentBackupDirectoryName());

        return ExtraMap.of(
            ImmutableMap.of(
                WindowsImageBackupDump.WIB_COMPUTER_NAME.getKey(), computerNameData,
                WindowsImageBackupDump.WIB_BACKUP_DIRECTORY_NAME.getKey(), backupDirectoryNameData));
    }
}
