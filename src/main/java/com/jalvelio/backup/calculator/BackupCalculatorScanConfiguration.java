/*
 * Joins the common calculator's scan settings (a file redirect tracker) with the backup stage
 * manager's settings. It also adds accessors for the feature statistics accumulator and the stage
 * manager factory.
 */
package com.jalvelio.backup.calculator;

import com.jalvelio.backup.tracking.FeatureStatsAccumulatorService;
import com.jalvelio.stage.manager.BackupStageManagerScanConfiguration;
import com.jalvelio.stage.manager.factories.BackupStageManagerFactory;

public interface BackupCalculatorScanConfiguration 
    extends
        CommonBackupCalculator.ScanConfiguration,
        BackupStageManagerScanConfiguration {

  FeatureStatsAccumulatorService getFeatureStatsAccumulatorService();

  BackupStageManagerFactory getStageManagerServiceFactory();
}
