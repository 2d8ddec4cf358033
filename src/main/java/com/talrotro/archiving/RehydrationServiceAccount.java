/*
 * Value object holding a server, port, account id and encryption key, written to JSON under the
 * names server, port, accountGuid and encryptionKey. The static from method builds one from a host
 * string and account credentials; equals and hashCode cover all four fields.
 */
package com.talrotro.archiving;

import com.jalvelio.cloud.AccountCredentials;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

public class RehydrationServiceAccount {
    @JsonProperty("server")
    private final String server;
    @JsonProperty("port")
    private final int port;
    @JsonProperty("accountGuid")
    private final UUID accountId;
    @JsonProperty("encryptionKey")
    private final String encryptionKey;

    RehydrationServiceAccount(
        @JsonProperty("server") final String server,
        @JsonProperty("port") final int port,
        @JsonProperty("accountGuid") final UUID accountId,
        @JsonProperty("encryptionKey") final String encryptionKey

    ) {
        this.server = server;
        this.port = port;
        this.accountId = accountId;
        this.encryptionKey = encryptionKey;
    }

    public String getServer() {
        return this.server;
    }

    public int getPort() {
        return this.port;
    }

    public UUID getAccountId() {
        return this.accountId;
    }

    public String getEncryptionKey() {
        return this.encryptionKey;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;
        final RehydrationServiceAccount that = (RehydrationServiceAccount) o;
        // Every reference field is dereferenced, so server, accountId and encryptionKey must be
        // non-null for equals and hashCode to work.
        if (this.port != that.port) return false;
        if (!this.server.equals(that.server)) return false;
        if (!this.accountId.equals(that.accountId)) return false;
        return this.encryptionKey.equals(that.encryptionKey);
    }

    @Override
    public int hashCode() {
        int result = this.server.hashCode();
        result = 31 * result + this.port;
        result = 31 * result + this.accountId.hashCode();
        result = 31 * result + this.encryptionKey.hashCode();
        return result;
    }

    /**
     * Splits host at its first colon into server and port; with no colon the port is 443. Example:
     * "srv" gives srv and 443, "srv:8443" gives srv and 8443.
     */
    public static RehydrationServiceAccount from(final String host, final AccountCredentials credentials) {
        final int index = host.indexOf(':');
        final String server;
        final int port;
        if (index < 0) {
            server = host;
            port = 443;
        } else {
            server = host.substring(0, index);
            // Everything after the first colon must parse as an int: "srv:" or "srv:1:2" throws
            // NumberFormatException.
            port = Integer.parseInt(host.substring(index + 1));
        }

        return new RehydrationServiceAccount(
            server,
            port,
            credentials.getAccountId(),
            credentials.getEncryptionKey()
        );
    }
}
