/*
 * Immutable defaults for account creation: optional account server, group name, group key and
 * default account name, a confirm-password flag and a list of custom fields. Jackson binds each
 * constructor parameter by its @JsonProperty name and writes the object back through the getters.
 * Only customFields is null-checked and replaced by an empty list; the Optional fields are kept as
 * passed. equals and hashCode compare all six fields.
 */
package com.jalvelio.dto.account;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class DefaultsDto {

    private final Optional<String> accountServer;
    private final Optional<String> accountGroupName;
    private final Optional<String> accountGroupKey;
    private final Optional<String> defaultAccountName;
    private final boolean confirmPassword;

    /**
     * Never null: the constructor substitutes an immutable empty list, so callers iterating it
     * need no check, but cannot add to that empty list.
     */
    private final List<String> customFields;

    /**
     * No argument is validated; each Optional may itself be null if the caller passes null.
     */
    public DefaultsDto(@JsonProperty("accountServer") Optional<String> accountServer,
                       @JsonProperty("accountGroupName") Optional<String> accountGroupName,
                       @JsonProperty("accountGroupKey") Optional<String> accountGroupKey,
                       @JsonProperty("defaultAccountName") Optional<String> defaultAccountName,
                       @JsonProperty("confirmPassword") boolean confirmPassword,
                       @JsonProperty("customFields") List<String> customFields) {
        this.accountServer = accountServer;
        this.accountGroupName = accountGroupName;
        this.accountGroupKey = accountGroupKey;
        this.defaultAccountName = defaultAccountName;
        this.confirmPassword = confirmPassword;
        // The given list is stored by reference, so later changes to it by the caller show through
        // getCustomFields().
        this.customFields = customFields == null ? Collections.emptyList() : customFields;
    }

    public Optional<String> getAccountServer() {
        return accountServer;
    }

    public Optional<String> getAccountGroupName() {
        return accountGroupName;
    }

    public Optional<String> getAccountGroupKey() {
        return accountGroupKey;
    }

    public Optional<String> getDefaultAccountName() {
        return defaultAccountName;
    }

    public boolean isConfirmPassword() {
        return confirmPassword;
    }

    /**
     * The annotation pins the written key to "customFields"; the other getters take their keys
     * from standard bean naming, e.g. isConfirmPassword gives "confirmPassword".
     */
    @JsonProperty("customFields")
    public List<String> getCustomFields() {
        return customFields;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof, rather than a getClass() check, lets a subclass instance compare equal when
        // its fields match.
        if (!(o instanceof DefaultsDto)) return false;
        DefaultsDto that = (DefaultsDto) o;
        return confirmPassword == that.confirmPassword &&
                Objects.equals(accountServer, that.accountServer) &&
                Objects.equals(accountGroupName, that.accountGroupName) &&
                Objects.equals(accountGroupKey, that.accountGroupKey) &&
                Objects.equals(defaultAccountName, that.defaultAccountName) &&
                Objects.equals(customFields, that.customFields);
    }

    @Override
    public int hashCode() {
        return Objects.hash(accountServer, accountGroupName, accountGroupKey, defaultAccountName,
                confirmPassword, customFields);
    }

    @Override
    public String toString() {
        return "DefaultsDto{" +
                "accountServer=" + accountServer +
                ", accountGroupName=" + accountGroupName +
                ", accountGroupKey=" + accountGroupKey +
                ", defaultAccountName=" + defaultAccountName +
                ", confirmPassword=" + confirmPassword +
                ", customFields=" + customFields +
                '}';
    }
}
