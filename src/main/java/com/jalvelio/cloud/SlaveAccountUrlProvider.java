package com.jalvelio.cloud;

import com.jalvelio.settings.SettingStore;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Gives the slave account server addresses that the storage platform stored in the settings when
 * the account was fetched (comma separated, see {@link StoragePlatform#SLAVE_ACCOUNT_SERVER_ADDRESS}),
 * in the stored order. No stored addresses give an empty list.
 */
@Component
public class SlaveAccountUrlProvider {
    /**
     * Blanks around commas are trimmed and empty entries dropped, so " a, ,b " gives [a, b].
     */
    private static final Splitter ADDRESS_SPLITTER = Splitter.on(',').trimResults().omitEmptyStrings();

    public List<String> get(SettingStore settingStore) {
        // A null store fails here, naming the parameter. The returned list is unmodifiable.
        Preconditions.checkNotNull(settingStore, "settingStore");
        return ADDRESS_SPLITTER.splitToList(StoragePlatform.SLAVE_ACCOUNT_SERVER_ADDRESS.getValue(settingStore));
    }
}
