/*
 * Looks up base backup details per optional mount id, with shared constants for none or all items
 * missing.
 */
package com.jalvelio.backup;

import java.util.Optional;
import java.util.UUID;

public interface BaseBackupInfo {
	BaseBackupInfo NO_ITEMS_MISSING = new SimpleBaseBackupInfo(false);
	BaseBackupInfo ALL_ITEMS_MISSING = new SimpleBaseBackupInfo(true);

	BaseBackupMountPointInfo getMountInfo(Optional<UUID> mountId);
}
