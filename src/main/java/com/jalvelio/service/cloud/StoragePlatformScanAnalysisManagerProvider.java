/*
 * Declares one supplier of a StoragePlatformScanAnalysisManager whose get may throw
 * BackupAccountRequiredException instead of returning a manager.
 */
package com.jalvelio.service.cloud;

import com.jalvelio.account.BackupAccountRequiredException;
import com.jalvelio.cloud.StoragePlatformScanAnalysisManager;

public interface StoragePlatformScanAnalysisManagerProvider {
  StoragePlatformScanAnalysisManager get() throws BackupAccountRequiredException;
}
