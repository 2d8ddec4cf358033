package com.jalvelio.stage.manager;

import com.jalvelio.backup.MountPointInclusionRootBackupCalculation;
import com.jalvelio.backup.estimation.MountPointInclusionRootBackupEstimation;

import java.util.UUID;

/**
 * The part of a backup scan configuration the backup stage managers read: the account the backup
 * runs for and the network connection factories of the estimation and the backup calculations.
 */
public interface BackupStageManagerScanConfiguration {

    UUID getAccountId();

    MountPointInclusionRootBackupEstimation.NetworkConnectionManagerFactory getNetworkConnectionManagerFactoryForMountPointEstimation();

    MountPointInclusionRootBackupCalculation.NetworkConnectionManagerFactory getNetworkConnectionManagerFactoryForMountPointBackup();
}
