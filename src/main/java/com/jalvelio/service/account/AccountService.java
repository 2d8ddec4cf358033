package com.jalvelio.service.account;

/**
 * Defines the interface which can be used by accounts retrievers.
 *
 */
public interface AccountService {
    /**
     * @param encryptionKey encryption key to validate against the account
     * configuration.
     * @param skipWhenAccountNotConnected true when validation should be skipped
     * when no backup account is connected yet.
     * @return true when the encryption key is correct.
     * @throws AccountRequiredException when the machine's account settings can't be
     * found or loaded.
     */
    boolean validateEncryptionKey(String encryptionKey, boolean skipWhenAccountNotConnected) throws AccountRequiredException;

    /**
     * Retrieve account settings for this machine.
     *
     * @return the account settings
     */
    String retrieveSettings();
}
