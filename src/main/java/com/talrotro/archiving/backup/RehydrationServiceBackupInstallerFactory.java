/*
 * Chooses an installer for a run from its setting store, a flag and a cancellation token.
 */
package com.talrotro.archiving.backup;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.settings.SettingStore;

public interface RehydrationServiceBackupInstallerFactory
{
  RehydrationServiceBackupInstaller create(SettingStore settingStore, boolean isFSB, CancellationToken cancellationToken);
}
