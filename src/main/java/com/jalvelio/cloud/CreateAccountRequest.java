/*
 * Carries the data for an account creation request, mapped by Jackson to PascalCase JSON names
 * such as "AccountName".
 */
package com.jalvelio.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

class CreateAccountRequest {
    /**
     * Starts as an empty map and has no setter, so callers add entries through the map that
     * getProperties returns.
     */
    @JsonProperty("Properties")
    private Map<String, String> properties = new HashMap<>();

    /**
     * The required flag is JSON metadata only; the setters accept any value, null included,
     * without checks.
     */
    @JsonProperty(value = "GroupName", required = true)
    private String groupName;

    @JsonProperty(value = "GroupKey", required = true)
    private String groupKey;

    @JsonProperty(value = "AccountName", required = true)
    private String accountName;

    /**
     * Password and encryption key are held as plain strings in this object and appear in its JSON
     * form.
     */
    @JsonProperty(value = "Password", required = true)
    private String password;

    @JsonProperty(value = "EncryptionKey", required = true)
    private String encryptionKey;

    public Map<String, String> getProperties() {
        return properties;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String value) {
        this.accountName = value;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String value) {
        this.password = value;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(String value) {
        this.encryptionKey = value;
    }
}
