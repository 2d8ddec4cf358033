/*
 * Creates RestoreStageManager instances. The factory keeps one StringResource for its whole
 * lifetime and takes everything else from each call. The caller supplies per-restore options such
 * as the overwrite, extra data, empty data and hash comparison flags, and the factory adds its
 * stored strings before constructing. No argument is checked here; each goes straight to the
 * constructor.
 */
package com.jalvelio.stage.manager.factories;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupMountPayloadInputProvider;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.restore.RestoreAccumulator;
import com.jalvelio.restore.RestoreScanConfiguration;
import com.jalvelio.scan.CreateMountCalculation;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.stage.manager.RestoreStageManager;

public class RestoreManagerServiceFactory {
    /**
     * The same instance is given to every manager this factory builds.
     */
    private final StringResource strRes;

    public RestoreManagerServiceFactory(StringResource strRes) {
        this.strRes = strRes;
    }

    /**
     * The five boolean options are passed by position in the order they appear here. They share a
     * type, so only their position tells them apart in the constructor call.
     */
    public RestoreStageManager createService(CreateMountCalculation<RestoreAccumulator> createMountPointAccumulator,
                                             RestoreScanConfiguration configuration,
                                             BackupInfo restoreInfo,
                                             boolean scanTargetOnDemand,
                                             boolean overwriteFiles,
                                             boolean enableExtraData,
                                             boolean enableEmptyData,
                                             boolean compareHash,
                                             SecurityServiceProvider securityServiceProvider,
                                             BackupMountPayloadInputProvider backupMountPayloadInputProvider,
                                             CancellationToken cancellationToken,
                                             StorageSystem storageSystem,
                                             BooleanIndexEntryVisitorSupplierFactory booleanIndexEntryVisitorSupplierFactory) {
        // strRes is inserted between cancellationToken and storageSystem to follow the
        // RestoreStageManager constructor's positional order.
        return new RestoreStageManager(createMountPointAccumulator,
                configuration,
                restoreInfo,
                scanTargetOnDemand,
                overwriteFiles,
                enableExtraData,
                enableEmptyData,
                compareHash,
                securityServiceProvider,
                backupMountPayloadInputProvider,
                cancellationToken,
                strRes,
                storageSystem,
                booleanIndexEntryVisitorSupplierFactory);
    }
}
