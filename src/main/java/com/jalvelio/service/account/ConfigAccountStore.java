package com.jalvelio.service.account;

import com.jalvelio.cloud.Account;
import com.jalvelio.cloud.ApplicationInsightsInfo;
import com.jalvelio.settings.StringSetting;
import com.jalvelio.shared.settings.BackupAccountLimitSetting;
import com.talrotro.telemetry.ApplicationInsightsLoggerSettings;
import com.talrotro.telemetry.ApplicationInsightsSettings;

import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Keeps the account as the storage platform last gave it in the machine's settings: the connection
 * settings (group, name, id, status, licences, telemetry), the advert flag, the account's limit
 * (in MB) and the account's profile as the profiled settings; then writes the settings file.
 */
@Component
public class ConfigAccountStore implements BackupAccountResolver.AccountStore {

    private final ConfigSettingStore settingStore;
    private final AccountSettingsManager accountSettingsManager;
    private final BackupAccountLimitSetting limitSetting;

    @Autowired
    public ConfigAccountStore(ConfigSettingStore settingStore, AccountSettingsManager accountSettingsManager,
            BackupAccountLimitSetting limitSetting) {
        this.settingStore = settingStore;
        this.accountSettingsManager = accountSettingsManager;
        this.limitSetting = limitSetting;
    }

    @Override
    public void saveOnAccountUpdated(Account account) {
        // Throws AccountRequiredException when no account id is stored yet.
        ConnectionSettings current = accountSettingsManager.getConnectionSettings();
        // Keeps the server already stored; only saveOnAccountServerChanged moves the account to
        // another server.
        save(current, current.getAccountServer(), account);
    }

    @Override
    public void saveOnAccountServerChanged(Account account, String newAccountServerUrl) {
        save(accountSettingsManager.getConnectionSettings(), newAccountServerUrl, account);
    }

    /**
     * Stores the account with the group key, password, encryption key and dial-up settings of the
     * given settings, on the given account server.
     */
    public synchronized void save(ConnectionSettings credentials, String accountServer, Account account) {
        // The public access URL is also kept from the stored settings; every other field comes
        // from the account.
        ConnectionSettings settings = new ConnectionSettings(account.getGroup(), credentials.getGroupKey(),
                account.getId(), account.getName(), credentials.getPassword(), credentials.getEncryptionKey(),
                accountServer, credentials.getDialupSettings(), account.isRegistered(), account.isAllowOfflineAS(),
                account.getAccountLicenses(), account.getApplicationInsights().map(ConfigAccountStore::toSettings),
                credentials.getPublicAccessUrl());
        // Defaults and account keys both go into the user settings, one string setting per
        // property.
        put(settings.toDefaultProperties());
        put(settings.toConnectionProperties());
        new StringSetting(AccountSettingKeys.DISPLAY_ADVERT, "").setValue(settingStore, Boolean.toString(account.isDisplayAdvert()));
        // An account without a limit leaves none stored, which the account page shows as unknown.
        Optional.ofNullable(account.getLimit()).ifPresentOrElse(limit -> limitSetting.setValueMB(settingStore, limit),
                () -> settingStore.reset(limitSetting));
        // update writes the profile file at once, before commit writes the user file, so the two
        // files are written in separate steps.
        settingStore.update(account.getProfile());
        settingStore.commit();
    }

    private void put(Properties properties) {
        properties.stringPropertyNames().forEach(key ->
                new StringSetting(key, "").setValue(settingStore, properties.getProperty(key)));
    }

    private static ApplicationInsightsSettings toSettings(ApplicationInsightsInfo info) {
        return new ApplicationInsightsSettings(info.getKey(), info.getPlatformId(), info.getLiveMetrics(),
                info.getPerformanceCounters(), info.getLoggerList().stream()
                        .map(logger -> new ApplicationInsightsLoggerSettings(logger.getLogger(), logger.getLevel()))
                        .collect(Collectors.toList()));
    }

    /**
     * @return the profile entries as text, for the settings-retrieval result
     */
    static Map<String, String> profileText(Account account) {
        // Null values are dropped and the rest turned into text with String.valueOf, the same way
        // update stores the profile.
        return account.getProfile().entrySet().stream().filter(e -> e.getValue() != null)
                .collect(Collectors.toMap(Map.Entry::getKey, e -> String.valueOf(e.getValue())));
    }
}
