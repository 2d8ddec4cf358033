package com.jalvelio.backup.snapshot;

import com.jalvelio.backup.BackupFinder;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.security.SecurityService;
import com.jalvelio.settings.SettingStore;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Opens a backup for local copy, resolving global containers under the given global path; the
 * caller must close the tracker that is returned.
 */
public interface LocalCopyOpenBackupFactory {
	LocalCopyBackupTracker openNewBackupTracker(Path globalPath,
												TreePath includesTreePath,
												AccountCredentials accountCredentials,
												SecurityService securityService,
												SettingStore settingStore,
												CancellationToken cancellationToken,
												BackupFinder backupFinder) throws IOException;
}
