package com.jalvelio.network;

import com.jalvelio.dto.credentials.CredentialsModel;

import java.util.Optional;

/**
 * Connects and disconnects network shares with the credentials configured for them; one
 * implementation per platform.
 */
public interface NetworkCredentialsManager {

    /**
     * Connects a share.
     *
     * @param networkPath      the share, as \\server\share
     * @param credentialsModel the credentials to connect with; empty uses those of the process
     * @return the Win32 result code, {@code WinError.ERROR_SUCCESS} when this call made the connection
     */
    int connectNetwork(String networkPath, Optional<CredentialsModel> credentialsModel);

    /**
     * Disconnects a share that {@link #connectNetwork} connected.
     */
    void disconnectNetwork(String networkPath);
}
