package com.jalvelio.network;

import com.jalvelio.disk.NetworkConnectionManager;

/**
 * Makes connection managers for one job; each manager connects the network shares its job reads or
 * writes, with the credentials known when the factory was made.
 */
public interface NetworkConnectionManagerFactory {

    /**
     * @param disconnectOnClose true to disconnect, when the manager closes, the shares it connected;
     *                          false to leave them connected for later work
     */
    NetworkConnectionManager create(boolean disconnectOnClose);

    /**
     * A manager that disconnects what it connected when it closes.
     */
    default NetworkConnectionManager create() {
        // Pass false instead to keep the shares connected after the manager closes.
        return create(true);
    }
}
