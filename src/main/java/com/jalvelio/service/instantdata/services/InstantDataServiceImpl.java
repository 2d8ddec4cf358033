/*
 * Prepares the instant data agent launch on Windows, where this bean is primary. getInstantData
 * checks the licence, downloads and verifies the executable through the download service, then
 * builds launch parameters. These are the account id, the backup history path and a fresh storage
 * session key. When the request carries a date, they also include the backup date, plus a mode
 * exclusion unless that backup's metadata has FSR enabled. Download, verification and session
 * failures become InstantDataPrepareException, while missing account id or credentials escape as
 * AccountNotConnectedException.
 */
package com.jalvelio.service.instantdata.services;

import com.jalvelio.account.AccountInfo;
import com.jalvelio.backup.BackupDate;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.AccountNotConnectedException;
import com.jalvelio.cloud.CancellationCheck;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.Session;
import com.jalvelio.cloud.SessionCreatorService;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.cloud.StorageServerClientProvider;
import com.jalvelio.common.StringResource;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.dto.instantdata.InstantDataLaunchModel;
import com.jalvelio.dto.instantdata.InstantDataLaunchRequestModel;
import com.jalvelio.service.account.AccountSettingsManager;
import com.jalvelio.service.fsr.common.FsrFeature;
import com.jalvelio.service.fsr.common.FsrModel;
import com.jalvelio.service.instantdata.InstantDataService;
import com.jalvelio.service.locations.BackupHistoryLocation;
import com.jalvelio.settings.SettingStore;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Conditional(WindowsCondition.class)
@Primary
public class InstantDataServiceImpl implements InstantDataService {
    private static final Logger LOGGER = LoggerFactory.getLogger(InstantDataServiceImpl.class);

    private final LicensedCheck licensedCheck;
    private final InstantDataDownloadService instantDataDownloadService;
    private final AccountSettingsManager accountSettingsManager;
    private final StringResource strRes;
    private final BackupHistoryLocation backupHistoryLocation;
    private final SessionCreatorService sessionCreatorService;
    private final StorageServerClientProvider storageServerClientProvider;
    private final FsrFeature fsrFeature;

    @Autowired
    public InstantDataServiceImpl(
            LicensedCheck licensedCheck,
            InstantDataDownloadService instantDataDownloadService,
            AccountSettingsManager accountSettingsManager,
            StringResource strRes,
            BackupHistoryLocation backupHistoryLocation,
            SessionCreatorService sessionCreatorService,
            StorageServerClientProvider storageServerClientProvider,
            FsrFeature fsrFeature) {
        this.licensedCheck = licensedCheck;
        this.instantDataDownloadService = instantDataDownloadService;
        this.accountSettingsManager = accountSettingsManager;
        this.strRes = strRes;
        this.backupHistoryLocation = backupHistoryLocation;
        this.sessionCreatorService = sessionCreatorService;
        this.storageServerClientProvider = storageServerClientProvider;
        this.fsrFeature = fsrFeature;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    public boolean isEnabled(SettingStore settingStore) {
        return true;
    }

    @Override
    public boolean isLicensed() {
        // Delegates to the bean from InstantDataConfig, which asks the licence service about this
        // same bean.
        return licensedCheck.check();
    }

    @Override
    public InstantDataLaunchModel getInstantData(InstantDataLaunchRequestModel launchRequestModel)
            throws InstantDataPrepareException {
        // An unlicensed call throws an unchecked exception, not InstantDataPrepareException,
        // before anything is downloaded.
        if (!isLicensed()) {
            throw new UnsupportedOperationException("InstantData is unlicensed");
        }

        // The download happens before parameters are built, so a later session error still leaves
        // the executable on disk.
        Path instantDataExe = downloadInstantData();
        List<String> params = getParams(launchRequestModel);
        return new InstantDataLaunchModel(instantDataExe.toString(), params);
    }

    private List<String> getParams(InstantDataLaunchRequestModel launchRequestModel)
            throws InstantDataPrepareException {
        LOGGER.info(strRes.getString("instantdata.parameters"));
        List<String> params = new ArrayList<>();
        AccountInfo accountInfo = accountSettingsManager.getAccountInfo();
        // The id is turned into a String before formatting, so MessageFormat prints it as is
        // rather than applying number grouping.
        String accountId = accountInfo.getAccountId().orElseThrow(AccountNotConnectedException::new).toString();
        Path backupHistoryPath = backupHistoryLocation.resolvePath(accountSettingsManager.getSettingStore());
        // Session creation is the last step that can fail; parameters are added only after all
        // three values exist.
        String sessionKey = createSession(accountInfo);

        params.add(MessageFormat.format("account={0}", accountId));
        params.add(MessageFormat.format("data={0}", backupHistoryPath.toString()));
        params.add(MessageFormat.format("key={0}", sessionKey));

        // Example with a date: account=A, data=H, key=K, backup=D, then excludemodes=FSR;BMR when
        // FSR is not enabled for that backup; with no date only the first three are sent.
        launchRequestModel.getDate().ifPresent(date -> addParamsBasedOnDate(
                params, accountId, backupHistoryPath, date
        ));

        return params;
    }

    private void addParamsBasedOnDate(List<String> params,
                                      String accountId,
                                      Path backupHistoryPath,
                                      Instant date) {
        // The same BackupDate string serves as the parameter value and as the folder name under
        // the account's backup history.
        String backupDate = new BackupDate(date).asString();
        params.add(MessageFormat.format("backup={0}", backupDate));

        if (!isBackupFsrEnabled(accountId, backupHistoryPath, backupDate)) {
            params.add(MessageFormat.format("excludemodes={0}", "FSR;BMR"));
        }
    }

    private boolean isBackupFsrEnabled(String accountId, Path backupHistoryPath, String backupDate) {
        try {
            // Reads metadata from the history path, then the account id, then the backup date,
            // then meta; if no model is found there, FSR counts as disabled.
            Optional<FsrModel> fsrModel = fsrFeature.getFsrModel(backupHistoryPath
                    .resolve(accountId)
                    .resolve(backupDate)
                    .resolve("meta"));
            return fsrModel
                    .map(FsrModel::isEnabled)
                    .orElse(false);
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
        }
        return false;
    }

    private String createSession(AccountInfo accountInfo) throws InstantDataPrepareException {
        AccountCredentials accountCredentials = accountInfo.getAccountCredentials()
                .orElseThrow(AccountNotConnectedException::new);

        try {
            // Retries and cancellation are off and telemetry is discarded, so a single failed
            // attempt ends the launch preparation.
            Session session = sessionCreatorService.createSession(
                    storageServerClientProvider.get(),
                    accountCredentials,
                    "InstantData",
                    "",
                    RetryManager.disabled(),
                    CancellationCheck.DISABLED,
                    TelemetrySession.NO_OP);
            // This session id becomes the value of the key parameter.
            return session.getId();
        } catch (IOException | StoragePlatformException ex) {
            throw new InstantDataPrepareException(strRes.getString("instantdata.session.error"), ex);
        }
    }

    private Path downloadInstantData() throws InstantDataPrepareException {
        try {
            LOGGER.info(strRes.getString("instantdata.download"));
            return instantDataDownloadService.download();
        } catch (IOException | StoragePlatformException ex) {
            throw new InstantDataPrepareException(strRes.getString("instantdata.download.error"), ex);
        } catch (InstantDataDownloadService.VerifyException ex) {
            throw new InstantDataPrepareException(strRes.getString("instantdata.download.verify.error"));
        }
    }
}
