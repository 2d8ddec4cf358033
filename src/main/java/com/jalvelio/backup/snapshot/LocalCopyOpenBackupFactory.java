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
 * Opens the mount at the given mount path of a local copy backup folder; the caller must close
 * the tracker that is returned.
 */
public interface LocalCopyOpenBackupFactory {
	LocalCopyBackupTracker openNewBackupTracker(Path backup,
												TreePath mountPath,
												AccountCredentials accountCredentials,
												SecurityService securityService,
												SettingStore settingStore,
												CancellationToken cancellationToken,
												BackupFinder backupFinder) throws IOException;
}
