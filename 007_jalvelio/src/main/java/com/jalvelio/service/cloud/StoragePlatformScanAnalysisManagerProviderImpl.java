package com.jalvelio.service.cloud;

import com.jalvelio.account.BackupAccountRequiredException;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.ClientUserAgent;
import com.jalvelio.cloud.ConnectionService;
import com.jalvelio.cloud.RequestManager;
import com.jalvelio.cloud.StoragePlatform;
import com.jalvelio.cloud.StoragePlatformEndPoint;
import com.jalvelio.cloud.StoragePlatformScanAnalysisManager;
import com.jalvelio.cloud.StorageServerClient;
import com.jalvelio.common.StringResource;
import com.jalvelio.service.account.AccountSettingsManager;
import com.jalvelio.service.account.BackupAccountRequiredCheck;
import com.jalvelio.settings.SettingStore;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The scan analysis manager of the connected account, on the storage server the account was last
 * resolved to (the "storage.server.address" setting that resolving the account keeps).
 */
public class StoragePlatformScanAnalysisManagerProviderImpl implements StoragePlatformScanAnalysisManagerProvider {

    private final StringResource strRes;
    private final AccountSettingsManager accountSettingsManager;
    private final SettingStore settingStore;
    private final RequestManager requestManager;
    private final ClientUserAgent clientUserAgent;
    private final ConnectionService connectionService;
    private final ObjectMapper objectMapper;

    public StoragePlatformScanAnalysisManagerProviderImpl(StringResource strRes, AccountSettingsManager accountSettingsManager,
            SettingStore settingStore, RequestManager requestManager, ClientUserAgent clientUserAgent,
            ConnectionService connectionService, ObjectMapper objectMapper) {
        this.strRes = strRes;
        this.accountSettingsManager = accountSettingsManager;
        this.settingStore = settingStore;
        this.requestManager = requestManager;
        this.clientUserAgent = clientUserAgent;
        this.connectionService = connectionService;
        this.objectMapper = objectMapper;
    }

    @Override
    public StoragePlatformScanAnalysisManager get() throws BackupAccountRequiredException {
        AccountCredentials credentials = new BackupAccountRequiredCheck(strRes, accountSettingsManager.getAccountInfo()).check();
        StorageServerClient client = new StorageServerClient(clientUserAgent,
                new StoragePlatformEndPoint(StoragePlatform.STORAGE_SERVER_ADDRESS.getValue(settingStore)),
                connectionService, objectMapper);
        return new StoragePlatformScanAnalysisManager(strRes, requestManager, client, credentials);
    }
}
