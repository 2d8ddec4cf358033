package com.jalvelio.service.account;

/**
 * Contains the keys in the settings datasource which relate to the account
 * configuration.
 *
 */
public class AccountSettingKeys {

    /**
     * Raw key names in the settings store. Changing a value here stops stored settings under the
     * old name from being found.
     */
    public final static String KEY = "skey";
    public final static String PASSWORD = "spass";
    public final static String ACCOUNT_GUID = "AccountGUID";
    public final static String ACCOUNT_NAME = "suser";
    public final static String LAN = "lan";
    public final static String DIAL = "dial";
    public final static String USER_STATUS = "userstatus";
    public final static String DISPLAY_ADVERT = "displayadvert";
    public final static String USE_DIALUP = "Dialup";
    public final static String DIALUP_USER = "user";
    public final static String DIALUP_PASS = "pass";
    public final static String ALLOW_OFFLINE_AS = "AllowOfflineAS";
    public final static String OFFLINE_INFO = "offlineInfo";
    public final static String ACCOUNT_LICENCES = "accountLicences";

    /**
     * Settings keys for Application Insights telemetry.
     */
    public final static String APP_INSIGHTS_KEY = "ai-instrumentationKey";
    public final static String APP_INSIGHTS_STORAGE_PLATFORM_ID = "ai-storagePlatformID";
    public final static String APP_INSIGHTS_LIVE_METRICS = "ai-liveMetrics";
    public final static String APP_INSIGHTS_PERF_COUNTERS = "ai-performanceCounters";
    public final static String APP_INSIGHTS_LOGGERS = "ai-loggers";

    /**
     * The public url where all nodes within an account can be reached by UI applications.
     */
    public final static String PUBLIC_ACCESS_URL = "publicAccessUrl";
}
