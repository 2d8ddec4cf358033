/*
 * Declares the contract for building a backup stage manager from the inputs of one run, so callers
 * can pick an implementation without changing the call. An implementation gets all of the run's
 * collaborators in a single createService call and returns an AbstractStageManager typed on backup
 * progress, result and accumulator. The nested supplier lets a manager ask for a VSS snapshot per
 * mount point.
 */
package com.jalvelio.stage.manager.factories;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupProgress;
import com.jalvelio.backup.BaseBackupInfo;
import com.jalvelio.backup.MountPointBackupMountOutputControlFactory;
import com.jalvelio.backup.MountPointDescriptor;
import com.jalvelio.backup.PreviousBackupMountFactory;
import com.jalvelio.backup.statistics.BackupAccumulator;
import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.ExclusiveWriteAccessCheck;
import com.jalvelio.disk.OpenFileHandles;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.stage.manager.AbstractStageManager;
import com.jalvelio.stage.manager.BackupCalculatorUtils;
import com.jalvelio.stage.manager.BackupStageManagerScanConfiguration;
import com.jalvelio.vss.snapshot.VssSnapshot;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.util.Optional;
import java.util.function.Predicate;

public interface BackupStageManagerFactory {

    /**
     * Single-method callback passed through createService as it is. It maps a mount point
     * descriptor to an Optional snapshot, so "no snapshot" is an empty Optional and stays separate
     * from an IOException thrown while getting one.
     */
    interface VssMountSnapshotSupplier {
        Optional<VssSnapshot> get(MountPointDescriptor descriptor) throws IOException;
    }

    /**
     * Builds one manager for one backup run. previousBackupInfo is an Optional, so a run with no
     * earlier backup passes Optional.empty() rather than null. backupDateInSeconds is a plain long
     * count of seconds. volumeDeduplicationSupported is a predicate over TreePath that is handed
     * to the manager.
     */
    AbstractStageManager<BackupProgress, BackupResult, BackupAccumulator> createService(
            BackupCalculatorUtils backupCalculatorUtils,
            TelemetrySession mainTelemetrySession,
            PreviousBackupMountFactory previousBackupMountFactory,
            MountPointBackupMountOutputControlFactory mountPointOutputFactory,
            Optional<BackupInfo> previousBackupInfo,
            SecurityServiceProvider securityServiceProvider,
            BackupStageManagerScanConfiguration configuration,
            CancellationToken cancellationToken,
            BaseBackupInfo copyBaseInfo,
            long backupDateInSeconds,
            OpenFileHandles openFileHandles,
            ExclusiveWriteAccessCheck exclusiveWriteAccessCheck,
            Predicate<TreePath> volumeDeduplicationSupported,
            VssMountSnapshotSupplier vssMountSnapshotSupplier);
}
