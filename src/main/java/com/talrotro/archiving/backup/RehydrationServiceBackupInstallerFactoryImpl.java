/*
 * Spring registers this factory where Windows64bitCondition matches. create returns a working
 * installer only when isFSB is true and the setting read from the given store is enabled, and
 * otherwise returns the no-op. The working installer posts a status message, asks the archiving
 * feature for a rehydration service factory tied to the run's start time, store and token, and
 * installs through it. The outcome is stored as a localized message under one result key, and
 * failures are logged as warnings instead of being thrown.
 */
package com.talrotro.archiving.backup;

import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusLevel;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.log.LogLineType;
import com.jalvelio.config.Windows64bitCondition;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.InstantDataServiceInstallFSRBackupSetting;
import com.talrotro.archiving.ArchivingFeature;
import com.talrotro.archiving.RehydrationServiceFactory;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

@Service
@Conditional(Windows64bitCondition.class)
public class RehydrationServiceBackupInstallerFactoryImpl implements RehydrationServiceBackupInstallerFactory
{
  private static final Logger LOGGER = LoggerFactory.getLogger(RehydrationServiceBackupInstallerFactoryImpl.class);
  /**
   * Result-map key for the outcome message; each install call puts exactly one entry under it,
   * success or failure.
   */
  private static final String IDD_INSTALL_STATUS = "INSTANT_DATA_INSTALL_STATUS";
  private final StringResource strRes;
  private final ArchivingFeature archivingFeature;
  private final InstantDataServiceInstallFSRBackupSetting instantDataServiceInstallFSRBackupSetting;

  @Autowired
  public RehydrationServiceBackupInstallerFactoryImpl(StringResource strRes, ArchivingFeature archivingFeature,
                                                      InstantDataServiceInstallFSRBackupSetting instantDataServiceInstallFSRBackupSetting)
  {
    this.strRes = strRes;
    this.archivingFeature = archivingFeature;
    this.instantDataServiceInstallFSRBackupSetting = instantDataServiceInstallFSRBackupSetting;
  }

  @Override
  public RehydrationServiceBackupInstaller create(SettingStore settingStore, boolean isFSB,
                                                  CancellationToken cancellationToken)
  {
    // && short-circuits, so the setting is read only for FSB runs; for example isFSB false returns
    // EMPTY without touching the store.
    if (isFSB && instantDataServiceInstallFSRBackupSetting.getValue(settingStore))
    {
      return new InstallerService(settingStore, cancellationToken);
    }
    return RehydrationServiceBackupInstaller.EMPTY;
  }

  /**
   * Non-static inner class, so it reaches the outer strRes and archivingFeature while holding the
   * store and token passed to create.
   */
  private final class InstallerService implements RehydrationServiceBackupInstaller
  {
    private final SettingStore settingStore;
    private final CancellationToken cancellationToken;

    public InstallerService(SettingStore settingStore, CancellationToken cancellationToken)
    {
      this.settingStore = settingStore;
      this.cancellationToken = cancellationToken;
    }

    @Override
    public Map<String, String> install(AccountCredentials credentials, String accountServer,
      StorageServer storageServer, Instant startTime, StatusText statusText)
    {
      // Status is posted before any work, so the step is shown even if obtaining or installing the
      // service fails.
      statusText.set(StatusLevel.INFO, strRes.getString("ui.backupprogressui.install.instantdata"));

      // A new map per call, so results from separate runs never share state.
      Map<String, String> result = new HashMap<>();
      try
      {
        RehydrationServiceFactory rehydrationServiceFactory =
          archivingFeature.getRehydrationServiceFactory(startTime, settingStore, cancellationToken);
        rehydrationServiceFactory.install(credentials, accountServer, storageServer, LogLineType.WARNING);
        result.put(IDD_INSTALL_STATUS,
                   strRes.getString("rehydration.service.backup.install.success"));
      }
      catch (Exception ex)
      {
        // Catching Exception covers failures from both getting the factory and installing; the
        // exception message is formatted into the warning log and the returned text instead of
        // propagating to the caller.
        LOGGER.warn(strRes.format("rehydration.service.backup.install.failed.0.warning", new Object[]{ex.getMessage()}), ex);
        result.put(IDD_INSTALL_STATUS,
                   strRes.format("rehydration.service.backup.install.failed.0", new Object[]{ex.getMessage()}));
      }

      // Always holds a single entry under IDD_INSTALL_STATUS.
      return result;
    }
  }
}
