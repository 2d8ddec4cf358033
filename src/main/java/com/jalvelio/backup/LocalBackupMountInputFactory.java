/*
 * Creates a local backup mount input for a folder and mount id.
 */
package com.jalvelio.backup;

import java.nio.file.Path;
import java.util.UUID;

public interface LocalBackupMountInputFactory {

	public LocalBackupMountInput create(Path backupPath, UUID mountId);
}
