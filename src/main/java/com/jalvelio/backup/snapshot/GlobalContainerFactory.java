/*
 * Creates one GlobalContainer per payload. DISABLED ignores all three arguments and always returns
 * GlobalContainer.DISABLED.
 */
package com.jalvelio.backup.snapshot;

import com.jalvelio.backup.statistics.BackupPerformance;
import com.jalvelio.cloud.BackupProgressCallback;

import java.util.UUID;

public interface GlobalContainerFactory {
	GlobalContainer create(UUID payloadId, BackupProgressCallback progress, BackupPerformance performanceService);

	GlobalContainerFactory DISABLED = (payloadId, progress, outputTracker) -> GlobalContainer.DISABLED;
}
