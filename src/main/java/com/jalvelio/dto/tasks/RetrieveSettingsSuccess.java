package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Success result holding the retrieved account settings, server endpoints and flags. Every field
 * except profile is required in JSON.
 */
public class RetrieveSettingsSuccess extends TaskSuccessResult {

    private Profile profile;

    @JsonProperty(required = true)
    private String groupName;

    @JsonProperty(required = true)
    private String accountName;

    @JsonProperty(required = true)
    private String accountGuid;

    @JsonProperty(required = true)
    private long accountLimit;

    @JsonProperty(required = true)
    private long accountHardLimit;

    @JsonProperty(required = true)
    private boolean backupEnabled;

    @JsonProperty(required = true)
    private boolean registered;

    @JsonProperty(required = true)
    private boolean displayAdvert;

    @JsonProperty(required = true)
    private String accountServerName;

    @JsonProperty(required = true)
    private int accountServerPort;

    @JsonProperty(required = true)
    private String storageServerName;

    @JsonProperty(required = true)
    private int storageServerPort;

    /**
     * Get the value of the profile property.
     *
     * @return possible object is {@link Profile }
     */
    public Profile getProfile() {
        return profile;
    }

    /**
     * Set the value of the profile property.
     *
     * @param value allowed object is {@link Profile }
     */
    public void setProfile(Profile value) {
        this.profile = value;
    }

    /**
     * Get the value of the groupName property.
     *
     * @return possible object is {@link String }
     */
    public String getGroupName() {
        return groupName;
    }

    /**
     * Set the value of the groupName property.
     *
     * @param value allowed object is {@link String }
     */
    public void setGroupName(String value) {
        this.groupName = value;
    }

    /**
     * Get the value of the accountName property.
     *
     * @return possible object is {@link String }
     */
    public String getAccountName() {
        return accountName;
    }

    /**
     * Set the value of the accountName property.
     *
     * @param value allowed object is {@link String }
     */
    public void setAccountName(String value) {
        this.accountName = value;
    }

    /**
     * Get the value of the accountGuid property.
     *
     * @return possible object is {@link String }
     */
    public String getAccountGuid() {
        return accountGuid;
    }

    /**
     * Set the value of the accountGuid property.
     *
     * @param value allowed object is {@link String }
     */
    public void setAccountGuid(String value) {
        this.accountGuid = value;
    }

    /**
     * Get the value of the accountLimit property.
     */
    public long getAccountLimit() {
        return accountLimit;
    }

    public void setAccountLimit(long accountLimit) {
        this.accountLimit = accountLimit;
    }

    /**
     * Get the value of the accountHardLimit property.
     */
    public long getAccountHardLimit() {
        return accountHardLimit;
    }

    public void setAccountHardLimit(long accountHardLimit) {
        this.accountHardLimit = accountHardLimit;
    }

    /**
     * Get the value of the backupEnabled property.
     */
    public boolean isBackupEnabled() {
        return backupEnabled;
    }

    public void setBackupEnabled(boolean backupEnabled) {
        this.backupEnabled = backupEnabled;
    }

    /**
     * Get the value of the registered property.
     */
    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    /**
     * Get the value of the displayAdvert property.
     */
    public boolean isDisplayAdvert() {
        return displayAdvert;
    }

    public void setDisplayAdvert(boolean displayAdvert) {
        this.displayAdvert = displayAdvert;
    }

    /**
     * Get the value of the AccountServerName property.
     *
     * @return String The account server name
     */
    public String getAccountServerName() {
        return accountServerName;
    }

    /**
     * Sets the value of the AccountServerName property.
     *
     * @param accountServerName The account server name
     */
    public void setAccountServerName(String accountServerName) {
        this.accountServerName = accountServerName;
    }

    /**
     * Get the value of the AccountServerPort property.
     *
     * @return int The account server port
     */
    public int getAccountServerPort() {
        return accountServerPort;
    }

    /**
     * Sets the value of the AccountServerPort property.
     *
     * @param accountServerPort The account server port
     */
    public void setAccountServerPort(int accountServerPort) {
        this.accountServerPort = accountServerPort;
    }

    /**
     * Get the value of the StorageServerName property.
     *
     * @return String The storage server name
     */
    public String getStorageServerName() {
        return storageServerName;
    }

    /**
     * Sets the value of the StorageServerName property.
     *
     * @param value The storage server name
     */
    public void setStorageServerName(String value) {
        this.storageServerName = value;
    }

    /**
     * Get the value of the StorageServerPort property.
     *
     * @return int The storage server port
     */
    public int getStorageServerPort() {
        return storageServerPort;
    }

    /**
     * Sets the value of the StorageServerPort property.
     *
     * @param value The storage server port
     */
    public void setStorageServerPort(int value) {
        this.storageServerPort = value;
    }

    @Override
    public void accept(TaskSuccessResultVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RetrieveSettingsSuccess that = (RetrieveSettingsSuccess) o;

        // Primitives are compared first as the cheap checks; the string fields below are compared
        // without null guards.
        if (accountLimit != that.accountLimit) return false;
        if (accountHardLimit != that.accountHardLimit) return false;
        if (backupEnabled != that.backupEnabled) return false;
        if (registered != that.registered) return false;
        if (displayAdvert != that.displayAdvert) return false;
        if (accountServerPort != that.accountServerPort) return false;
        if (storageServerPort != that.storageServerPort) return false;
        if (profile != null ? !profile.equals(that.profile) : that.profile != null) return false;
        // groupName, accountName, accountGuid, accountServerName and storageServerName must be
        // non-null on this object, or equals throws NullPointerException. A value built through
        // setters without them set is not safe to compare.
        if (!groupName.equals(that.groupName)) return false;
        if (!accountName.equals(that.accountName)) return false;
        if (!accountGuid.equals(that.accountGuid)) return false;
        if (!accountServerName.equals(that.accountServerName)) return false;
        return storageServerName.equals(that.storageServerName);
    }

    @Override
    public int hashCode() {
        // Profile is the only nullable field and hashes to 0 when absent. Every other field
        // follows the usual 31-multiplier chain and must stay in step with equals.
        int result = profile != null ? profile.hashCode() : 0;
        result = 31 * result + groupName.hashCode();
        result = 31 * result + accountName.hashCode();
        result = 31 * result + accountGuid.hashCode();
        // A long is folded into an int by XORing its high and low halves. For example 2^32 + 5
        // gives 1 ^ 5 = 4.
        result = 31 * result + (int) (accountLimit ^ (accountLimit >>> 32));
        result = 31 * result + (int) (accountHardLimit ^ (accountHardLimit >>> 32));
        // Booleans add 1 or 0 to the chain.
        result = 31 * result + (backupEnabled ? 1 : 0);
        result = 31 * result + (registered ? 1 : 0);
        result = 31 * result + (displayAdvert ? 1 : 0);
        result = 31 * result + accountServerName.hashCode();
        // Ports are added as they are. A change to any field in equals must also be made here, and
        // the reverse holds too, so equal objects keep equal hashes.
        result = 31 * result + accountServerPort;
        result = 31 * result + storageServerName.hashCode();
        result = 31 * result + storageServerPort;
        return result;
    }

}
