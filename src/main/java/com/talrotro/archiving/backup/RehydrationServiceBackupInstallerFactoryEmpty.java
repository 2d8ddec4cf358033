/*
 * Spring registers this factory only where NotWindows64bitCondition matches, and create hands back
 * the shared no-op installer whatever settings, flag or token it receives.
 */
package com.talrotro.archiving.backup;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.config.NotWindows64bitCondition;
import com.jalvelio.settings.SettingStore;

import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

@Service
@Conditional(NotWindows64bitCondition.class)
public class RehydrationServiceBackupInstallerFactoryEmpty implements RehydrationServiceBackupInstallerFactory
{
  @Override
  public RehydrationServiceBackupInstaller create(SettingStore settingStore, boolean isFSB, CancellationToken cancellationToken)
  {
    return RehydrationServiceBackupInstaller.EMPTY;
  }
}
