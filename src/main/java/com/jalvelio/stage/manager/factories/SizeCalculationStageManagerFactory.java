/*
 * Builds size calculation stage managers. Six collaborators are fixed when the factory is
 * constructed, and each call adds three per-run values: the largest item count and the sets of
 * removed and missing volumes. Every createService call returns a new SizeCalculationStageManager
 * that gets the same cancellation token, so all managers from one factory observe that single
 * token.
 */
package com.jalvelio.stage.manager.factories;

import com.jalvelio.backup.estimation.BackupEntryScanSettings;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.TreeWalkerFactory;
import com.jalvelio.network.NetworkConnectionManagerFactory;
import com.jalvelio.scan.Volume;
import com.jalvelio.size.SizeAccumulator;
import com.jalvelio.size.SizeProgress;
import com.jalvelio.size.SizeResult;
import com.jalvelio.stage.manager.AbstractStageManager;
import com.jalvelio.stage.manager.SizeCalculationStageManager;

import java.util.Set;

public class SizeCalculationStageManagerFactory {
    private final TreeWalkerFactory treeWalkerFactory;
    private final StringResource strRes;
    /**
     * Fixed at construction rather than passed per call, so a caller cannot give one run its own
     * token through this factory.
     */
    private final CancellationToken cancellationToken;
    private final NetworkConnectionManagerFactory networkConnectionManagerFactory;
    private final StorageSystem storageSystem;
    private final BackupEntryScanSettings backupEntryScanSettings;

    public SizeCalculationStageManagerFactory(TreeWalkerFactory treeWalkerFactory,
                                              StringResource strRes,
                                              CancellationToken cancellationToken,
                                              NetworkConnectionManagerFactory networkConnectionManagerFactory,
                                              StorageSystem storageSystem,
                                              BackupEntryScanSettings backupEntryScanSettings) {
        this.treeWalkerFactory = treeWalkerFactory;
        this.strRes = strRes;
        this.cancellationToken = cancellationToken;
        this.networkConnectionManagerFactory = networkConnectionManagerFactory;
        this.storageSystem = storageSystem;
        this.backupEntryScanSettings = backupEntryScanSettings;
    }

    /**
     * largestItemCount is forwarded without a range check, so zero or negative values reach the
     * manager unchanged. The two Set objects are handed over as they are, with no copy made here.
     */
    public AbstractStageManager<SizeProgress, SizeResult, SizeAccumulator> createService(int largestItemCount,
                                                                                        Set<Volume> removedVolumes,
                                                                                        Set<Volume> missingVolumes) {
        // largestItemCount sits between networkConnectionManagerFactory and storageSystem, and the
        // two volume sets follow storageSystem. This matches the manager constructor's positional
        // order.
        return new SizeCalculationStageManager(treeWalkerFactory,
                strRes,
                cancellationToken,
                networkConnectionManagerFactory,
                largestItemCount,
                storageSystem,
                removedVolumes,
                missingVolumes,
                backupEntryScanSettings);
    }
}
