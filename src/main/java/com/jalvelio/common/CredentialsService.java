package com.jalvelio.common;

/**
 * A service that stores credentials encrypted with the settings key. When that key changes, each
 * service decrypts its stored credentials with the old key and stores them again with the new one.
 */
public interface CredentialsService {
    /**
     * The old key comes first and the new key second. Both are needed to decrypt and then
     * re-encrypt.
     */
    void reEncryptCredentials(String settingsKeyOld, String settingsKeyNew);
}
