package com.jalvelio.stage.manager;

import com.jalvelio.backup.BackupContext;
import com.jalvelio.backup.statistics.BackupAccumulator;
import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.scan.CreateMountCalculation;

/**
 * What a backup calculator lends its stage manager: per mount point accumulators and entry
 * systems, the index customizer of the mount point indexes and the context of the running backup.
 */
public interface BackupCalculatorUtils extends CreateMountCalculation<BackupAccumulator> {

    IndexCustomizer getMountPointIndexCustomizer();

    BackupContext getBackupContext();
}
