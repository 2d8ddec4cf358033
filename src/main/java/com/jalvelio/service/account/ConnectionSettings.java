/*
 * Holds an account's connection settings in final fields and converts them to and from two
 * java.util.Properties sets. The "default" set carries the group key, group name and SSL server.
 * The "connection" set carries credentials, dialup, registration status, licences, telemetry
 * settings and the public access URL. The Properties constructor reads both sets, and
 * toDefaultProperties and toConnectionProperties write them back under the same keys.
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

    /**
     * These are the key names used in the default properties set, read by the Properties
     * constructor and written by toDefaultProperties.
     */
    public static final String GROUP_NAME_STR = "GROUP_NAME";
    public static final String CREATE_KEY_STR = "CREATE_KEY";
    public static final String SSL_SERVER_STR = "SSL_SERVER";
    public static final String CONFIRM_PASSWORD_BOOL = "CONFIRMPASSWORD";
    /**
     * This is the "userstatus" value that marks an account as registered. Any other value, or no
     * value, reads as not registered.
     */
    public static final String REGISTERED = "registered";

    /**
     * This is the "userstatus" value written when the account is not registered.
     */
    private static final String EVALUATION = "evaluation";


    private final String groupName;
    private final String groupKey;
    private final String accountId;
    private final String accountName;
    private final String password;
    private final String encryptionKey;
    private final String accountServer;
    /**
     * It is null when dialup is off, and toConnectionProperties checks for null to choose between
     * the lan and dial flags.
     */
    private final DialupSettings dialupSettings;
    private final boolean registered;
    private final boolean offlineAccountServerAllowed;
    /**
     * The Properties constructor never leaves this null, because a missing licence key yields an
     * empty set.
     */
    private final Set<Integer> accountLicenses;
    private final Optional<ApplicationInsightsSettings> applicationInsightsSettings;
    private final Optional<String> publicAccessUrl;


    public ConnectionSettings(
            String groupName,
            String groupKey,
            String accountId,
            String accountName,
            String password,
            String encryptionKey,
            String accountServer,
            DialupSettings dialupSettings,
            boolean registered,
            boolean offlineAccountServerAllowed,
            Set<Integer> accountLicenses,
            Optional<ApplicationInsightsSettings> applicationInsightsSettings,
            Optional<String> publicAccessUrl) {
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
        this.publicAccessUrl = publicAccessUrl;
    }

    /**
     * def supplies the group and server keys, and con supplies everything else. Any missing key
     * leaves the matching String field null.
     */
    public ConnectionSettings(Properties def, Properties con) {
        groupKey = def.getProperty( CREATE_KEY_STR );
        groupName = def.getProperty( GROUP_NAME_STR );
        accountServer = def.getProperty( SSL_SERVER_STR );
        accountName = con.getProperty( "suser" );
        accountId = con.getProperty( "AccountGUID" );
        password = con.getProperty( "spass" );
        encryptionKey = con.getProperty( "skey" );
        // Only "true", in any letter case, enables offline use. A missing or different value gives
        // false.
        offlineAccountServerAllowed = "true".equalsIgnoreCase(con.getProperty("AllowOfflineAS"));

        // Dialup is read only when "dial" is exactly "on". The local password here holds the
        // dialup password and shadows the account password field.
        if ( "on".equals( con.getProperty( "dial" ) ) ) {
            String connection = con.getProperty( "Dialup" );
            String username = con.getProperty( "user" );
            String password = con.getProperty( "pass" );
            dialupSettings = new DialupSettings( connection, username, password );
        } else {
            dialupSettings = null;
        }

        registered = REGISTERED.equals( con.getProperty( "userstatus" ) );
        accountLicenses = extractAccountLicenses( con );

        // Telemetry settings exist whenever the instrumentation key is present, even if it is
        // empty. Boolean.valueOf turns a missing flag into false.
        if( con.containsKey( "ai-instrumentationKey" ) ) {
            String key = con.getProperty( "ai-instrumentationKey" );
            String spID = con.getProperty( "ai-storagePlatformID" );
            Boolean liveMetrics = Boolean.valueOf( con.getProperty( "ai-liveMetrics" ) );
            Boolean perfCounters = Boolean.valueOf( con.getProperty( "ai-performanceCounters" ) );
            String loggers = con.getProperty( "ai-loggers" );

            List<ApplicationInsightsLoggerSettings> loggerList = Lists.newArrayList();
            if( loggers != null && !loggers.isEmpty() ) {
                // Loggers are comma-separated "name|value" pairs, so "a|b,c|d" gives two loggers.
                // Entries such as "x", "a|b|c" or an empty piece are skipped because they do not
                // split into exactly two parts.
                Iterable<String> stringLoggers = Splitter.on( ',' ).split( loggers );
                for( String log : stringLoggers ) {
                    List<String> strings = Splitter.on( "|" ).splitToList( log );
                    if( strings.size() == 2 ) {
                        loggerList.add( new ApplicationInsightsLoggerSettings( strings.get( 0 ), strings.get( 1 ) ) );
                    }
                }
            }
            applicationInsightsSettings = Optional.of( new ApplicationInsightsSettings( key, spID, liveMetrics, perfCounters, loggerList ) );
        } else {
            applicationInsightsSettings = Optional.empty();
        }

        // An absent key gives an empty Optional, while a key present with an empty value gives
        // Optional of "".
        publicAccessUrl = Optional.ofNullable(con.getProperty("publicAccessUrl", null));
    }

    private static Set<Integer> extractAccountLicenses(Properties connection) {
        return convertStringToSet( connection.getProperty( "accountLicences" ) );
    }


    /**
     * groupName and accountServer must be non-null, because Properties rejects null values. The
     * group key is the only optional entry.
     */
    public Properties toDefaultProperties() {
        Properties properties = new Properties();
        if ( groupKey != null ) {
            properties.setProperty( CREATE_KEY_STR, groupKey );
        }
        properties.setProperty( GROUP_NAME_STR, groupName );
        properties.setProperty( SSL_SERVER_STR, accountServer );
        return properties;
    }

    /**
     * The account fields, and the dialup fields when dialup is set, must be non-null here, because
     * Properties.put throws NullPointerException on null values.
     */
    public Properties toConnectionProperties() {
        Properties properties = new Properties();
        properties.put( "suser", accountName );
        properties.put( "AccountGUID", accountId );
        properties.put( "spass", password );
        properties.put( "skey", encryptionKey );
        properties.setProperty( "AllowOfflineAS", offlineAccountServerAllowed ? "true" : "false" );

        if ( dialupSettings !=null ) {
            // "lan" and "dial" are written as complementary flags, one "on" and the other empty.
            // The constructor reads only "dial".
            properties.put( "lan", "" );
            properties.put( "dial", "on" );
            properties.put( "Dialup", dialupSettings.getConnection() );
            properties.put( "user", dialupSettings.getUsername() );
            properties.put( "pass", dialupSettings.getPassword() );
        } else {
            properties.put( "lan", "on" );
            properties.put( "dial", "" );
        }

        // The constructor reads back only REGISTERED, so the evaluation value and any other value
        // both mean not registered.
        if ( registered ) {
            properties.put( "userstatus", REGISTERED );
        } else {
            properties.put( "userstatus", EVALUATION );
        }

        // Licences are joined with commas in the set's iteration order, which a HashSet does not
        // fix. An empty set writes "".
        properties.put( "accountLicences", Joiner.on(',').join( accountLicenses ) );
        applicationInsightsSettings.ifPresent( ai -> {
            properties.put( "ai-instrumentationKey", ai.getInstrumentationKey() );
            properties.put( "ai-storagePlatformID", ai.getPlatformId() );
            properties.put( "ai-liveMetrics", Boolean.toString( ai.getLiveMetrics() ) );
            properties.put( "ai-performanceCounters", Boolean.toString( ai.getPerformanceCounters() ) );
            // Loggers are written as their string form joined with commas, whereas the constructor
            // reads each entry as a "name|value" pair.
            properties.put( "ai-loggers", Joiner.on(",").join( ai.getLoggers() ) );
        } );
        publicAccessUrl.ifPresent(publicAccessUrl -> properties.put("publicAccessUrl", publicAccessUrl));
        return properties;
    }

    /**
     * The credentials pair the account id with the encryption key, not with the password.
     */
    public AccountCredentials getCredentials() {
        return new AccountCredentials( getAccountId(), getEncryptionKey() );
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
     * Entries are trimmed, non-numbers are dropped and duplicates collapse, so " 3, 7,x,3" gives
     * {3, 7}. A null input returns the immutable empty set, but a parsed input returns a new
     * HashSet, even when no entry parses.
     */
    private static Set<Integer> convertStringToSet(String licences) {
        if( licences != null ) {
            Iterable<String> stringlicences = Splitter.on( ',' ).split( licences );
            Set<Integer> intLicenses = new HashSet<>();
            for( String license : stringlicences ) {
                try {
                    intLicenses.add( Integer.parseInt( license.trim() ) );
                } catch ( NumberFormatException e ) {
                    // ignore misformated licenses.
                }
            }
            return intLicenses;
        } else {
            return Collections.emptySet();
        }
    }

    public Optional<ApplicationInsightsSettings> getApplicationInsightsSettings() {
        return applicationInsightsSettings;
    }

    public Optional<String> getPublicAccessUrl() {
        return publicAccessUrl;
    }
}
