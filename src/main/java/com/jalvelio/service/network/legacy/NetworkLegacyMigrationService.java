package com.jalvelio.service.network.legacy;

import com.jalvelio.settings.SettingStore;

/**
 * Moving network shares kept by older versions in the setting store over to the network model.
 * The migration reads the shares from the store that a {@link SettingStoreSupplier} hands out.
 */
public interface NetworkLegacyMigrationService {

    /**
     * Supplies the setting store the legacy network shares are read from.
     */
    interface SettingStoreSupplier {

        /**
         * Called when the legacy shares are read. The interface sets no rule on whether one store
         * is reused across calls.
         */
        SettingStore getSettingStore();
    }
}
