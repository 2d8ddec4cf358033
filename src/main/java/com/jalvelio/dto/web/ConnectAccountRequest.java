/*
 * Carries the settings for connecting an account: server address, group name and creation key,
 * account credentials and encryption key. It also holds an optional dialup, extra entries, a proxy
 * and a restore-workspace flag, and several fields are marked required for Jackson. The getters
 * fill in defaults rather than storing them: extra becomes an empty list on first read, a missing
 * port reads as 443, and a missing proxy reads as an empty Optional. equals and hashCode compare
 * through these getters, so unset values and their defaults count as the same.
 */
package com.jalvelio.dto.web;

import com.jalvelio.dto.proxy.ProxyTransferModel;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class ConnectAccountRequest {
    private Dialup dialup;
    private List<Extra> extra;
    @JsonProperty(required = true)
    private String serverName;
    private Integer serverPort;
    @JsonProperty(required = true)
    private String groupName;
    @JsonProperty(required = true)
    private String groupCreateKey;
    @JsonProperty(required = true)
    private String accountName;
    @JsonProperty(required = true)
    private String accountPassword;
    @JsonProperty(required = true)
    private String accountEncryptionKey;
    @JsonProperty()
    private ProxyTransferModel proxy;

    @JsonProperty
    private boolean restoreWorkspace;

    public Dialup getDialup() {
        return dialup;
    }

    public void setDialup(Dialup value) {
        this.dialup = value;
    }

    public List<Extra> getExtra() {
        // The new list is stored and returned, so callers fill extra by adding to it; this class
        // has no setter for the field.
        if (extra == null) extra = new ArrayList();

        return extra;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String value) {
        this.serverName = value;
    }

    /**
     * Example: a null serverPort gives 443 and a serverPort of 8443 gives 8443; the Integer is
     * unboxed into the int return.
     */
    public int getServerPort() {
        // default port when none was given
        if (serverPort == null) return 443;

        return serverPort;
    }

    /**
     * Passing null restores the 443 default on read.
     */
    public void setServerPort(Integer value) {
        this.serverPort = value;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String value) {
        this.groupName = value;
    }

    public String getGroupCreateKey() {
        return groupCreateKey;
    }

    public void setGroupCreateKey(String value) {
        this.groupCreateKey = value;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String value) {
        this.accountName = value;
    }

    public String getAccountPassword() {
        return accountPassword;
    }

    public void setAccountPassword(String value) {
        this.accountPassword = value;
    }

    public String getAccountEncryptionKey() {
        return accountEncryptionKey;
    }

    public void setAccountEncryptionKey(String value) {
        this.accountEncryptionKey = value;
    }

    public void setProxy(ProxyTransferModel proxy) {
        this.proxy = proxy;
    }

    /**
     * The proxy is kept as a plain reference and wrapped only on read, so a null field yields
     * Optional.empty().
     */
    public Optional<ProxyTransferModel> getProxy() {
        return Optional.ofNullable(proxy);
    }

    public boolean isRestoreWorkspace() {
        return restoreWorkspace;
    }

    public void setRestoreWorkspace(boolean restoreWorkspace) {
        this.restoreWorkspace = restoreWorkspace;
    }

    /**
     * Prints the raw serverPort and extra fields, so an unset port shows null here while
     * getServerPort reports 443.
     */
    @Override
    public String toString() {
        // secrets are masked so they do not end up in logs
        return "ConnectAccountRequest{dialup=" + dialup + ", extra=" + extra + ", serverName='" + serverName
                + "', serverPort=" + serverPort + ", groupName='" + groupName + "', groupCreateKey='****"
                + "', accountName='" + accountName + "', accountPassword='****"
                + "', accountEncryptionKey='****', proxy=" + proxy + ", restoreWorkspace="
                + restoreWorkspace + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The instanceof pattern accepts subclasses as well as this exact class.
        if (!(o instanceof ConnectAccountRequest that)) return false;
        // Because the getters apply defaults, a request with no port equals one with port 443, and
        // a null extra equals an empty one. Calling getExtra here also creates the list on both
        // objects.
        return isRestoreWorkspace() == that.isRestoreWorkspace()
                && Objects.equals(getDialup(), that.getDialup())
                && Objects.equals(getExtra(), that.getExtra())
                && Objects.equals(getServerName(), that.getServerName())
                && getServerPort() == that.getServerPort()
                && Objects.equals(getGroupName(), that.getGroupName())
                && Objects.equals(getGroupCreateKey(), that.getGroupCreateKey())
                && Objects.equals(getAccountName(), that.getAccountName())
                && Objects.equals(getAccountPassword(), that.getAccountPassword())
                && Objects.equals(getAccountEncryptionKey(), that.getAccountEncryptionKey())
                && Objects.equals(getProxy(), that.getProxy());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getDialup(), getExtra(), getServerName(), getServerPort(), getGroupName(),
                getGroupCreateKey(), getAccountName(), getAccountPassword(), getAccountEncryptionKey(), getProxy(),
                isRestoreWorkspace());
    }
}
