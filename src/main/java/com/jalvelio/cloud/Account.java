package com.jalvelio.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Cloud backup account data transfer object.
 */
public class Account {
    /**
     * Secondary server addresses. {@code null} if not defined by the SP.
     */
    @JsonProperty("SlaveAccountServers")
    private List<String> slaveAccountServers;
    /**
     * Mirror server addresses. {@code null} if not defined by the SP.
     */
    @JsonProperty("MirrorServers")
    private List<String> mirrorServers;
    /**
     * Account identifier.
     */
    @JsonProperty(value = "AccountGuid", required = true)
    private String id;
    /**
     * Account group name.
     */
    @JsonProperty(value = "GroupName", required = true)
    private String group;
    /**
     * Account (managed client) name.
     */
    @JsonProperty(value = "AccountName", required = true)
    private String name;
    /**
     * Quota (account size limit), if any. {@code null} if not defined by the SP.
     */
    @JsonProperty("Limit")
    private Long limit;
    /**
     * Quota (account size hard limit), if any. {@code null} if this is not set by the SP.
     */
    @JsonProperty("HardLimit")
    private Long hardLimit;
    
    /**
     * Unlike the boxed fields, a missing value leaves this at zero.
     */
    @JsonProperty("SmallFileThreshold")
    private int smallFileThreshold;
    /**
     * Whether a client has been registered with the SP and Account is enabled. {@code false} is
     * assumed in case this is not set by the SP.
     */
    @JsonProperty("Registered")
    private Boolean registered;
    /**
     * Whether to display advertisements. {@code false} is assumed in case this is not set
     * by the SP.
     */
    @JsonProperty("DisplayAdvert")
    private Boolean displayAdvert;
    /**
     * Whether to allow performing offline operations on the clients of this account.
     */
    @JsonProperty("AllowOfflineAS")
    private Boolean allowOfflineAS;
    /**
     * Storage server address.
     */
    @JsonProperty(value = "StorageServer", required = true)
    private String storageServer;
    /**
     * Whether a client has a backup enabled for this account.
     */
    @JsonProperty(value = "BackupEnabled", required = true)
    private boolean backupEnabled;
    /**
     * Managed client profile.
     */
    @JsonProperty(value = "Profile", required = true)
    private Map<String, Object> profile;
    /**
     * Account settings key.
     */
    @JsonProperty("SettingKey")
    private byte[] settingKey;
    /**
     * Account licences.
     */
    @JsonProperty("Features")
    private Set<Integer> accountLicences;
    /**
     * Application insights data, if present on the server.
     */
    @JsonProperty("ApplicationInsights")
    private Optional<ApplicationInsightsInfo> applicationInsights = Optional.empty();
    /**
     * Additional properties of the account not covered by other fields.
     */
    @JsonProperty("Properties")
    private Map<String, Object> properties;

    /**
     * Returns secondary server addresses of this Account.
     *
     * @return secondary server addresses of this account or an empty collection of strings, if the
     * server provides no such information. A non-null value is always returned.
     */
    public List<String> getSlaveAccountServers() {
        // Missing lists are replaced by an empty list kept on the object, so later calls return
        // the same mutable list.
        if (slaveAccountServers == null) {
            slaveAccountServers = new ArrayList<>();
        }
        return slaveAccountServers;
    }

    /**
     * Get the {@code mirrorServers} value.
     *
     * @return the {@code mirrorServers} value.
     */
    public List<String> getMirrorServers() {
        if (mirrorServers == null) {
            mirrorServers = new ArrayList<>();
        }
        // Empty entries are dropped on every call, and the removal also changes the stored list.
        mirrorServers.removeIf(Predicate.isEqual("")); // remove empty mirror server entries
        return mirrorServers;
    }
    /**
     * Returns identifier of this Account.
     *
     * @return account identifier
     */
    public String getId() {
        return id;
    }

    /**
     * Set the {@code accountGuid} value.
     *
     * @param v the {@code accountGuid} value.
     */
    public void setId(String v) {
        this.id = v;
    }

    /**
     * Get the {@code groupName} value
     *
     * @return the {@code groupName} value.
     */
    public String getGroup() {
        return group;
    }

    /**
     * Set the {@code groupName} value.
     *
     * @param v the {@code groupName} value.
     */
    public void setGroup(String v) {
        this.group = v;
    }

    /**
     * Get the {@code accountName} value
     *
     * @return the {@code accountName} value.
     */
    public String getName() {
        return name;
    }

    /**
     * Set the {@code accountName} value.
     *
     * @param v the {@code accountName} value.
     */
    public void setName(String v) {
        this.name = v;
    }

    /**
     * Returns Quota (account size limit), if any <code>null</code> if not defined by the SP.
     *
     * @return account size limit if defined by the SP, or null otherwise
     */
    public Long getLimit() {
        return limit;
    }

    /**
     * Set the {@code limit} value.
     *
     * @param v the {@code limit} value.
     */
    void setLimit(Long v) {
        this.limit = v;
    }

    /**
     * Returns Quota (account size hard limit), if any {@code null} if not defined by the SP.
     *
     * @return account size hard limit if defined by the SP, or {@code null} otherwise
     */
    public Long getHardLimit() {
        return hardLimit;
    }

    /**
     * Set the {@code hardLimit} value.
     *
     * @param v the {@code hardLimit} value.
     */
    void setHardLimit(Long v) {
        this.hardLimit = v;
    }

    /**
     * Indicates whether a client has been registered with SP and Account is enabled.
     *
     * @return account is registered
     */
    public boolean isRegistered() {
        // A missing value counts as not registered.
        if (registered == null) {
            return false;
        }
        return registered;
    }

    /**
     * Set the {@code registered} value.
     *
     * @param v the {@code registered} value.
     */
    void setRegistered(Boolean v) {
        this.registered = v;
    }

    /**
     * Returns whether to display advertisements.
     *
     * @return advertisements should be displayed for this account
     */
    public boolean isDisplayAdvert() {
        // If the value is not set, then return the default.
        if (displayAdvert == null) {
            return false;
        }

        return displayAdvert;
    }

    /**
     * Set the {@code displayAdvert} value.
     *
     * @param v the {@code displayAdvert} value.
     */
    void setDisplayAdvert(Boolean v) {
        this.displayAdvert = v;
    }

    /**
     * Returns whether to allow performing offline operations on the clients of this account.
     *
     * @return offline operations should be allowed for this account
     */
    public boolean isAllowOfflineAS() {
        // If the value is not set, then return the default.
        if (allowOfflineAS == null) {
            return false;
        }

        return allowOfflineAS;
    }

    /**
     * Set the {@code allowOfflineAS} value.
     *
     * @param v the {@code allowOfflineAS} value.
     */
    void setAllowOfflineAS(Boolean v) {
        this.allowOfflineAS = v;
    }

    /**
     * Get the {@code storageServer} value.
     *
     * @return the {@code storageServer} value
     */
    public String getStorageServer() {
        return storageServer;
    }

    /**
     * Set the {@code storageServer} value.
     *
     * @param v the {@code storageServer} value.
     */
    void setStorageServer(String v) {
        this.storageServer = v;
    }

    /**
     * Get the {@code backupEnabled} value.
     *
     * @return the {@code backupEnabled} value
     */
    public boolean isBackupEnabled() {
        return backupEnabled;
    }

    /**
     * Set the {@code backupEnabled} value.
     *
     * @param v the {@code backupEnabled} value.
     */
    void setBackupEnabled(boolean v) {
        this.backupEnabled = v;
    }

    /**
     * Returns the {@code smallFileThreshold} value.
     *
     * @return the small file threshold
     */
    public int getSmallFileThreshold() {
        return smallFileThreshold;
    }

    /**
     * Set the {@code smallFileThreshold} value.
     *
     * @see Account#getSmallFileThreshold
     */
    public void setSmallFileThreshold(int smallFileThreshold) {
        this.smallFileThreshold = smallFileThreshold;
    }

    /**
     * Returns Managed client profile.
     *
     * @return managed client profile
     */
    public Map<String, Object> getProfile() {
        // A missing profile is replaced by an empty mutable map kept on the object.
        if (this.profile == null)
            this.profile = new HashMap<>();
        return this.profile;
    }

    /**
     * Set the {@code profile} value.
     *
     * @param profile the {@code profile} value.
     */
    public void setProfile(Map<String, Object> profile) {
        this.profile = profile;
    }

    /**
     * Returns settings key for this Account. Can be null it the storage server settings has no key.
     *
     * @return settings key for this account
     */
    public byte[] getSettingKey() {
        // A copy is returned so callers cannot alter the stored key; null stays null.
        return settingKey == null ? null : settingKey.clone();
    }

    /**
     * Set the {@code settingKey} value.
     *
     * @param v the new value
     */
    void setSettingKey(final byte[] v) {
        this.settingKey = v;
    }

    /**
     * Returns licences assigned to this Account.
     *
     * @return a set of account's license IDs. An empty collection is returned if server did not return
     * any such information.
     */
    public Set<Integer> getAccountLicenses() {
        // The empty set returned when none is stored is immutable, while a stored set is returned
        // as is.
        return accountLicences == null ? Collections.emptySet() : accountLicences;
    }

    /**
     * Set the {@code accountLicences} value.
     *
     * @param licenses the {@code accountLicences} value.
     */
    public void setAccountLicenses(Set<Integer> licenses) {
        accountLicences = licenses;
    }

    /**
     * Returns optional ApplicationInsight info object.
     *
     * @return optional ApplicationInsightsInfo object.
     */
    public Optional<ApplicationInsightsInfo> getApplicationInsights() {
        return applicationInsights;
    }

    /**
     * Returns the optional {@code properties} value.
     *
     * @return the {@code properties} value.
     */
    public Optional<Map<String, Object>> getProperties() {
        // Unlike profile, missing properties are reported as empty rather than replaced.
        return Optional.ofNullable(properties);
    }

    /**
     * Set the {@code properties} value.
     *
     * @param properties the {@code properties} value.
     */
    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }
}
