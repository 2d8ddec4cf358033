package com.jalvelio.service.account;

import com.jalvelio.account.AccountInfo;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.service.network.legacy.NetworkLegacyMigrationService;
import com.jalvelio.settings.SettingStore;

import java.util.Map;

/**
 * Handles all settings related to backup accounts.
 *
 */
public interface AccountSettingsManager extends NetworkLegacyMigrationService.SettingStoreSupplier {

    /**
     * Returns information about the attached account.
     *
     * @return information regarding the attached account
     */
    AccountInfo getAccountInfo();

    /**
     * Redeclared from SettingStoreSupplier, so a single store serves account settings and the
     * legacy network migration.
     */
    @Override
    SettingStore getSettingStore();

    /**
     * Throws when no account is attached.
     */
    AccountCredentials getCredentials() throws AccountRequiredException;

    ConnectionSettings getConnectionSettings() throws AccountRequiredException;

    interface ProfileStore {

        void update(Map<String, Object> values);
    }

}
