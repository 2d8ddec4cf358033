package com.jalvelio;

import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.security.SecureKey;

import java.util.Optional;

public interface TransportKeyProvider {

    /**
     * Never supplies a key and never throws, for setups without transport keys.
     */
    TransportKeyProvider DISABLED = (accountCredentials, backupDateInSeconds) -> Optional.empty();

    /**
     * Provides the transport key (TK)
     *
     * @param accountCredentials Credentials of the target account
     * @param backupDateInSeconds Backup date in seconds
     * @return The transport key
     */
    Optional<SecureKey> getSecureKey(AccountCredentials accountCredentials, long backupDateInSeconds) throws TransportKeyException;
}
