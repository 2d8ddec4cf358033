/*
 * Builds a new scan analysis manager on each call. The account info is checked for backup
 * credentials first, and only then is a storage server client taken from the provider and handed,
 * with the request manager and string resources, to the manager. Nothing is cached, so each call
 * reflects the current account settings.
 */
package com.jalvelio.service.cloud;

import com.jalvelio.account.BackupAccountRequiredException;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.RequestManager;
import com.jalvelio.cloud.StoragePlatformScanAnalysisManager;
import com.jalvelio.cloud.StorageServerClientProvider;
import com.jalvelio.common.StringResource;
import com.jalvelio.service.account.AccountSettingsManager;
import com.jalvelio.service.account.BackupAccountRequiredCheck;

/**
 * The scan analysis manager of the connected account, on the storage server the account was last
 * resolved to.
 */
public class StoragePlatformScanAnalysisManagerProviderImpl implements StoragePlatformScanAnalysisManagerProvider {

    private final StringResource strRes;
    private final AccountSettingsManager accountSettingsManager;
    private final RequestManager requestManager;
    private final StorageServerClientProvider storageServerClientProvider;

    public StoragePlatformScanAnalysisManagerProviderImpl(StringResource strRes, AccountSettingsManager accountSettingsManager,
            RequestManager requestManager, StorageServerClientProvider storageServerClientProvider) {
        this.strRes = strRes;
        this.accountSettingsManager = accountSettingsManager;
        this.requestManager = requestManager;
        this.storageServerClientProvider = storageServerClientProvider;
    }

    @Override
    public StoragePlatformScanAnalysisManager get() throws BackupAccountRequiredException {
        // The check comes before the storage server client is asked for, so an account without
        // backup credentials stops here with BackupAccountRequiredException.
        AccountCredentials credentials = new BackupAccountRequiredCheck(strRes, accountSettingsManager.getAccountInfo()).check();
        return new StoragePlatformScanAnalysisManager(strRes, requestManager, storageServerClientProvider.get(), credentials);
    }
}
