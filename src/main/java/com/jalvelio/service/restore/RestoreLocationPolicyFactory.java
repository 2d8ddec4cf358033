/*
 * Creates the RestoreLocationPolicy for one restore job from the target storage system, job id,
 * restore date and that restore's at-reboot item tracker.
 */
package com.jalvelio.service.restore;

import com.jalvelio.disk.StorageSystem;
import com.jalvelio.restore.RestoreAtRebootItemTracker;
import com.jalvelio.restore.RestoreDate;
import com.jalvelio.restore.RestoreLocationPolicy;

import java.util.UUID;

public interface RestoreLocationPolicyFactory {

  RestoreLocationPolicy create(StorageSystem storageSystem,
                               UUID jobId,
                               RestoreDate restoreDate,
                               RestoreAtRebootItemTracker.PerRestore restoreItemTracker);
}
