/*
 * Holds a backup account's connection settings and converts them to and from two property sets.
 * The default set carries the group key, group name and account server. The connection set carries
 * the account login, encryption key, offline flag, dial-up data, registration status, license
 * numbers and optional telemetry settings. The Properties constructor parses those keys, and
 * toDefaultProperties and toConnectionProperties write them back under the same keys.
 * getCredentials turns the account id and encryption key into account credentials.
 */
package com.jalvelio.service.account;

import com.jalvelio.cloud.AccountCredentials;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.talrotro.telemetry.ApplicationInsightsLoggerSettings;
import com.talrotro.telemetry.ApplicationInsightsSettings;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

public class ConnectionSettings {
    public static final String CONFIRM_PASSWORD_BOOL = "CONFIRMPASSWORD";
    public static final String CREATE_KEY_STR = "CREATE_KEY";
    public static final String GROUP_NAME_STR = "GROUP_NAME";
    public static final String SSL_SERVER_STR = "SSL_SERVER";
    /**
     * Status written for registered accounts; any other userstatus is read as not registered and
     * written back as the evaluation value.
     */
    public static final String REGISTERED = "registered";
    private static final String EVALUATION = "evaluation";
    private final String groupName;
    private final String groupKey;
    private final String accountId;
    private final String accountName;
    private final String password;
    private final String encryptionKey;
    private final String accountServer;
    private final DialupSettings dialupSettings;
    private final boolean registered;
    private final boolean offlineAccountServerAllowed;
    /**
     * Empty when the source property is absent; it may be a mutable HashSet or an immutable empty
     * set.
     */
    private final Set<Integer> accountLicenses;
    /**
     * Empty when the connection properties carry no instrumentation key.
     */
    private final Optional<ApplicationInsightsSettings> applicationInsightsSettings;

    public ConnectionSettings(String groupName, String groupKey, String accountId, String accountName,
                              String password, String encryptionKey, String accountServer,
                              DialupSettings dialupSettings, boolean registered,
                              boolean offlineAccountServerAllowed,
                              Set<Integer> accountLicenses,
                              Optional<ApplicationInsightsSettings> applicationInsightsSettings) {
        this.groupName = groupName;
        this.groupKey = groupKey;
        this.accountId = accountId;
        this.accountName = accountName;
        this.password = password;
        this.encryptionKey = encryptionKey;
        this.accountServer = accountServer;
        this.dialupSettings = dialupSettings;
        this.registered = registered;
        this.offlineAccountServerAllowed = offlineAccountServerAllowed;
        this.accountLicenses = accountLicenses;
        this.applicationInsightsSettings = applicationInsightsSettings;
    }

    public ConnectionSettings(Properties def, Properties con) {
        this.groupKey = def.getProperty(CREATE_KEY_STR);
        this.groupName = def.getProperty(GROUP_NAME_STR);
        this.accountServer = def.getProperty(SSL_SERVER_STR);

        this.accountName = con.getProperty("suser");
        this.accountId = con.getProperty("AccountGUID");
        this.password = con.getProperty("spass");
        this.encryptionKey = con.getProperty("skey");

        // Case-insensitive, so "TRUE" and "true" enable it, while an absent or other value
        // disables it; it is written back in lower case.
        this.offlineAccountServerAllowed = "true".equalsIgnoreCase(con.getProperty("AllowOfflineAS"));

        // Only the exact value "on" enables dial-up; otherwise dialupSettings is null and the
        // Dialup, user and pass keys are ignored.
        if ("on".equals(con.getProperty("dial"))) // dialup is enabled
        {
            String connection = con.getProperty("Dialup");
            String username = con.getProperty("user");
            String password = con.getProperty("pass");
            dialupSettings = new DialupSettings(connection, username, password);
        } else {
            dialupSettings = null;
        }

        this.registered = "registered".equals(con.getProperty("userstatus"));

        accountLicenses = extractAccountLicenses(con);

        // The presence of the key alone turns telemetry settings on, even when its value is empty.
        if (con.containsKey("ai-instrumentationKey")) {
            String key = con.getProperty("ai-instrumentationKey");
            String spID = con.getProperty("ai-storagePlatformID");
            // Boolean.valueOf gives true only for "true" in any case, so an absent value gives
            // false.
            Boolean liveMetrics = Boolean.valueOf(con.getProperty("ai-liveMetrics"));
            Boolean perfCounters = Boolean.valueOf(con.getProperty("ai-performanceCounters"));
            String loggers = con.getProperty("ai-loggers");

            List<ApplicationInsightsLoggerSettings> loggerList = Lists.newArrayList();
            if ((loggers != null) && !loggers.isEmpty()) {
                // Each comma-separated entry must split on "|" into exactly two parts. For
                // example, "a|b,c,d|e|f" yields one logger from "a|b", while "c" and "d|e|f" are
                // dropped.
                Iterable<String> stringLoggers = Splitter.on(',').split(loggers);
                for (String log : stringLoggers) {
                    List<String> strings = Splitter.on("|").splitToList(log);
                    if (strings.size() == 2) {
                        loggerList.add(new ApplicationInsightsLoggerSettings(strings.get(0), strings.get(1)));
                    }
                }
            }

            applicationInsightsSettings = Optional.of(new ApplicationInsightsSettings(key, spID, liveMetrics, perfCounters, loggerList));
        }
        else {
            applicationInsightsSettings = Optional.empty();
        }
    }

    private static Set<Integer> extractAccountLicenses(Properties connection) {
        return convertStringToSet(connection.getProperty("accountLicences"));
    }

    public Properties toDefaultProperties() {
        Properties properties = new Properties();
        if (groupKey != null) {
            properties.setProperty(CREATE_KEY_STR, groupKey);
        }
        // Properties.setProperty rejects null values, so groupName and accountServer must be set;
        // only groupKey may be null.
        properties.setProperty(GROUP_NAME_STR, groupName);
        properties.setProperty(SSL_SERVER_STR, accountServer);
        return properties;
    }

    public Properties toConnectionProperties() {
        Properties properties = new Properties();
        // Hashtable.put also rejects null values, so the account name, id, password and key must
        // all be non-null here.
        properties.put("suser", accountName);
        properties.put("AccountGUID", accountId);
        properties.put("spass", password);
        properties.put("skey", encryptionKey);
        properties.setProperty("AllowOfflineAS", offlineAccountServerAllowed ? "true" : "false");

        if (dialupSettings != null) {
            // The lan and dial keys are written as a pair, one "on" and the other empty, in both
            // branches.
            properties.put("lan", "");
            properties.put("dial", "on");
            properties.put("Dialup", dialupSettings.getConnection());
            properties.put("user", dialupSettings.getUsername());
            properties.put("pass", dialupSettings.getPassword());
        } else {
            properties.put("lan", "on");
            properties.put("dial", "");
        }

        if (registered) {
            properties.put("userstatus", REGISTERED);
        } else {
            properties.put("userstatus", EVALUATION);
        }

        // Joined without spaces in set iteration order, so {3, 7} becomes "3,7" or "7,3"; an empty
        // set writes an empty string.
        properties.put("accountLicences", Joiner.on(',').join(accountLicenses));

        // Written only when telemetry settings exist, so an object without them leaves every ai-
        // key out.
        applicationInsightsSettings.ifPresent(ai -> {
            properties.put("ai-instrumentationKey", ai.getInstrumentationKey());
            properties.put("ai-storagePlatformID", ai.getPlatformId());
            properties.put("ai-liveMetrics", Boolean.toString(ai.getLiveMetrics()));
            properties.put("ai-performanceCounters", Boolean.toString(ai.getPerformanceCounters()));
            properties.put("ai-loggers", Joiner.on(",").join(ai.getLoggers()));
        });

        return properties;
    }

    public AccountCredentials getCredentials() {
        return new AccountCredentials(getAccountId(), getEncryptionKey());
    }

    public String getGroupName() {
        return groupName;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getPassword() {
        return password;
    }

    public boolean isRegistered() {
        return registered;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public String getAccountServer() {
        return accountServer;
    }

    public DialupSettings getDialupSettings() {
        return dialupSettings;
    }

    public Set<Integer> getAccountLicenses() {
        return accountLicenses;
    }

    /**
     * Splits on commas, trims each part and keeps those that parse as integers, skipping the rest.
     * For example, "1, 2,x,2" yields {1, 2}, and "" yields an empty set. Null gives the immutable
     * empty set.
     */
    private static Set<Integer> convertStringToSet(String licences) {
        if (licences != null) {
            Iterable<String> stringlicences = Splitter.on(',').split(licences);
            Set<Integer> intLicenses = new HashSet<>();
            for (String license: stringlicences)
                try {
                    intLicenses.add(Integer.parseInt(license.trim()));
                }
                catch (NumberFormatException e) {}
            return intLicenses;
        }else{
            return Collections.emptySet();
        }
    }

    public Optional<ApplicationInsightsSettings> getApplicationInsightsSettings() {
        return applicationInsightsSettings;
    }
}
