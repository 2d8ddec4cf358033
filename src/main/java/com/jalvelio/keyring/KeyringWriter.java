package com.jalvelio.keyring;

import java.io.IOException;

/**
 * Stores secrets the client receives from the storage platform in the local keyring.
 */
public interface KeyringWriter {

    /**
     * Stores the account's settings key, the key the client's local settings are encrypted with.
     * A {@code null} key removes the stored one.
     *
     * @param settingsKey the key as received from the platform, or {@code null}.
     * @throws IOException if the keyring cannot be written.
     */
    void writeSettingsKey(byte[] settingsKey) throws IOException;
}
