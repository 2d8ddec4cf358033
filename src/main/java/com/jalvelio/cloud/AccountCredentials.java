package com.jalvelio.cloud;

import java.util.UUID;

/**
 * User credentials for SP accounts.
 */
public class AccountCredentials extends BasicCredentials {
    private final UUID accountId;
    private final String encryptionKey;

    /**
     * Creates an account credential.
     *
     * @param accountId the account ID
     * @param encryptionKey the encryption key
     */
    public AccountCredentials(String accountId, String encryptionKey) {
        super(accountId, encryptionKey);

        // A null ID is allowed here, while UUID.fromString rejects a malformed one.
        this.accountId = (null == accountId) ? null : UUID.fromString(accountId);
        this.encryptionKey = encryptionKey;
    }

    /**
     * Creates an account credential.
     *
     * @param accountId the account ID
     * @param encryptionKey the encryption key
     */
    public AccountCredentials(UUID accountId, String encryptionKey) {
        // This constructor requires a non-null ID, as toString is called on it.
        super(accountId.toString(), encryptionKey);

        this.accountId = accountId;
        this.encryptionKey = encryptionKey;
    }

    /**
     * Returns the account ID.
     *
     * @return the account ID
     */
    public UUID getAccountId() {
        return accountId;
    }

    /**
     * Returns the encryption key.
     *
     * @return the encryption key
     */
    public String getEncryptionKey() {
        return encryptionKey;
    }
}
