/*
 * Serves the account and connection settings held in the ConfigSettingStore. Each call snapshots
 * the store's values in effect, which are the user file with the profile's entries on top, into a
 * Properties object and reads them through ConnectionSettings. getAccountInfo wraps one such
 * snapshot in an AccountInfo view whose getters turn null or empty text into an empty Optional.
 * getCredentials throws AccountRequiredException when the account id or the encryption key is
 * missing, and getConnectionSettings throws it when only the id is missing. Objects built from a
 * snapshot do not see later changes to the store.
 */
package com.jalvelio.service.account;

import com.jalvelio.account.AccountInfo;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.common.StringResource;
import com.jalvelio.settings.SettingStore;
import com.google.common.base.Strings;

import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Account settings read from the machine's setting store: the account keys of
 * {@link AccountSettingKeys} and the connection defaults of {@link ConnectionSettings} live in the
 * same files (the profile carries the defaults, the user file the account).
 */
@Component
public class ConfigAccountSettingsManager implements AccountSettingsManager {

    /**
     * The store is shared with other components; every read here goes through its synchronized
     * getValues, so each snapshot is taken whole and never half-way through a write.
     */
    private final ConfigSettingStore settingStore;
    private final StringResource strRes;

    @Autowired
    public ConfigAccountSettingsManager(ConfigSettingStore settingStore, StringResource strRes) {
        this.settingStore = settingStore;
        this.strRes = strRes;
    }

    @Override
    public SettingStore getSettingStore() {
        return settingStore;
    }

    /**
     * The settings as they stand now, in the form ConnectionSettings reads.
     */
    private ConnectionSettings readConnectionSettings() {
        // The same merged properties serve as both arguments of ConnectionSettings, since
        // getValues has already laid the profile's entries over the user file's.
        Properties properties = new Properties();
        properties.putAll(settingStore.getValues());
        return new ConnectionSettings(properties, properties);
    }

    @Override
    public AccountInfo getAccountInfo() {
        // values and settings are taken once here, so every getter of the returned view answers
        // from the same snapshot; seeing later store changes needs a new getAccountInfo call.
        Map<String, String> values = settingStore.getValues();
        ConnectionSettings settings = readConnectionSettings();
        return new AccountInfo() {
            @Override
            public Optional<String> getAccountGroup() {
                return text(settings.getGroupName());
            }

            @Override
            public Optional<String> getAccountName() {
                return text(settings.getAccountName());
            }

            @Override
            public Optional<UUID> getAccountId() {
                // Empty or null text gives empty, but non-empty text that is not a UUID makes
                // UUID.fromString throw IllegalArgumentException when this getter is called.
                return text(settings.getAccountId()).map(UUID::fromString);
            }

            @Override
            public Optional<String> getEncryptionKey() {
                return text(settings.getEncryptionKey());
            }

            @Override
            public Optional<String> getAccountPassword() {
                return text(settings.getPassword());
            }

            @Override
            public Optional<Boolean> getAccountStatus() {
                // Unknown until the account server has set a user status.
                return values.containsKey(AccountSettingKeys.USER_STATUS)
                        ? Optional.of(settings.isRegistered()) : Optional.empty();
            }

            @Override
            public Optional<AccountCredentials> getAccountCredentials() {
                // Credentials exist only when both parts are present; for example, an id with an
                // empty key gives empty, and getCredentials then throws.
                return getAccountId().flatMap(id -> getEncryptionKey().map(key -> new AccountCredentials(id, key)));
            }

            @Override
            public Optional<String> getAccountServer() {
                return text(settings.getAccountServer());
            }

            @Override
            public Set<Integer> getAccountLicences() {
                return settings.getAccountLicenses();
            }
        };
    }

    @Override
    public AccountCredentials getCredentials() throws AccountRequiredException {
        // Either a missing account id or a missing encryption key ends here as
        // AccountRequiredException, built with the string resource.
        return getAccountInfo().getAccountCredentials().orElseThrow(() -> new AccountRequiredException(strRes));
    }

    @Override
    public ConnectionSettings getConnectionSettings() throws AccountRequiredException {
        ConnectionSettings settings = readConnectionSettings();
        // Only the account id is checked, so settings with an id but no encryption key or password
        // are still returned.
        if (Strings.isNullOrEmpty(settings.getAccountId())) {
            throw new AccountRequiredException(strRes);
        }
        return settings;
    }

    /**
     * Maps null and "" alike to empty, so a key stored with an empty value counts as unset
     * everywhere in this class.
     */
    private static Optional<String> text(String value) {
        return Strings.isNullOrEmpty(value) ? Optional.empty() : Optional.of(value);
    }
}
