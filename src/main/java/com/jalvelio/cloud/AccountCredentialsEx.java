package com.jalvelio.cloud;

/**
 * Extended credentials for SP account, including the SP server address.
 */
public class AccountCredentialsEx extends AccountCredentials {
    /**
     * Name or IP address of the SP server that AccountContext will interact with.
     */
    private final String storageServerAddress;

    /**
     * Creates extended account credentials object.
     *
     * @param accountId            user ID
     * @param encryptionKey        encryption key
     * @param storageServerAddress SP address
     */
    public AccountCredentialsEx(String accountId, String encryptionKey, String storageServerAddress) {
        super(accountId, encryptionKey);
        // The address is kept as given and not checked.
        this.storageServerAddress = storageServerAddress;
    }

    /**
     * Gets name or IP address of the SP server.
     *
     * @return SP server address
     */
    public String getStorageServerAddress() {
        return storageServerAddress;
    }
}
