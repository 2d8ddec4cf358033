package com.jalvelio.storageplatform;

import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.ErrorManager;
import com.jalvelio.cloud.SSAccountManager;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.cloud.StorageServerClientProvider;
import com.jalvelio.service.account.AccountSettingsManager;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Writes account properties to the account's storage server through {@link SSAccountManager}.
 * Its callers are event handlers, so a failed write is logged and left for the next change.
 */
@Service
public class StoragePlatformAccountPropertiesService
        implements AccountPropertiesService, StoragePlatformSettingsUpdater.AccountPropertiesService {

    /**
     * Logs only a failure's keys, while a successful write logs the full map at debug level.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(StoragePlatformAccountPropertiesService.class);

    private final AccountSettingsManager accountSettingsManager;
    private final StorageServerClientProvider storageServerClientProvider;
    private final ErrorManager errorManager;

    @Autowired
    public StoragePlatformAccountPropertiesService(AccountSettingsManager accountSettingsManager,
            StorageServerClientProvider storageServerClientProvider, ErrorManager errorManager) {
        this.accountSettingsManager = accountSettingsManager;
        this.storageServerClientProvider = storageServerClientProvider;
        this.errorManager = errorManager;
    }

    /**
     * Uses the machine's account; without one there is nothing to write to.
     */
    @Override
    public void patchProperties(Map<String, Optional<Object>> properties) {
        // The credentials are looked up on every call, so an account added or removed later takes
        // effect on the next change.
        Optional<AccountCredentials> credentials = accountSettingsManager.getAccountInfo().getAccountCredentials();
        if (credentials.isPresent()) {
            patchProperties(properties, credentials.get());
        } else {
            LOGGER.debug("No account, account properties {} not written", properties.keySet());
        }
    }

    /**
     * The caller supplies the credentials, so nothing here checks for an account.
     */
    @Override
    public void patchProperties(Map<String, Optional<Object>> properties, AccountCredentials accountCredentials) {
        try {
            // A new manager is built on every call around the provider's current client.
            new SSAccountManager(errorManager, storageServerClientProvider.get()).patchProperties(properties, accountCredentials);
            LOGGER.debug("Account properties written: {}", properties);
        } catch (IOException | StoragePlatformException ex) {
            LOGGER.error("Could not write the account properties {}", properties.keySet(), ex);
        }
    }
}
