/*
 * Shared result for account connection tasks, holding a registration flag, account GUID and
 * account limit, all required Jackson properties. The class is abstract and defines no accept, so
 * subclasses such as CreateAccountSuccess supply visitor dispatch.
 */
package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;

public abstract class ConnectAccountSuccess extends TaskSuccessResult {

    @JsonProperty(required = true)
    private boolean accountRegistered;

    @JsonProperty(required = true)
    private String accountGuid;

    @JsonProperty(required = true)
    private long accountLimit;

    public boolean isAccountRegistered() {
        return accountRegistered;
    }

    public void setAccountRegistered(boolean value) {
        this.accountRegistered = value;
    }

    public String getAccountGuid() {
        return accountGuid;
    }

    public void setAccountGuid(String value) {
        this.accountGuid = value;
    }

    public long getAccountLimit() {
        return accountLimit;
    }

    public void setAccountLimit(long value) {
        this.accountLimit = value;
    }

    /**
     * Because it compares getClass(), two different subclasses never compare equal even when their
     * fields match. Superclass state is not compared, and a null accountGuid on this object throws
     * NullPointerException in equals and hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ConnectAccountSuccess that = (ConnectAccountSuccess) o;

        if (accountRegistered != that.accountRegistered) return false;
        if (accountLimit != that.accountLimit) return false;
        return accountGuid.equals(that.accountGuid);

    }

    @Override
    public int hashCode() {
        int result = (accountRegistered ? 1 : 0);
        result = 31 * result + accountGuid.hashCode();
        result = 31 * result + (int) (accountLimit ^ (accountLimit >>> 32));
        return result;
    }
}
