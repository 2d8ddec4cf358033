package com.jalvelio.restore;

import com.jalvelio.common.NetworkConfiguration;
import com.jalvelio.disk.NetworkConnectionManager;
import com.jalvelio.network.NetworkConnectionManagerFactory;
import com.google.common.base.Preconditions;

import org.springframework.stereotype.Component;

/**
 * Opens the network connections of a restore: a connection manager that is, before anything is
 * written, connected to the network locations the restore writes to with the credentials given
 * for them (e.g. a restore to an alternative share).
 */
@Component
public class RestoreNetworkConnectionFactory {

    /**
     * The caller closes the returned manager, which closes every connection it opened. When a
     * location fails to connect, the manager is closed before the failure is passed on.
     */
    public NetworkConnectionManager create(NetworkConnectionManagerFactory networkConnectionManagerFactory,
                                           Iterable<NetworkConfiguration> restoreLocations) {
        Preconditions.checkNotNull(networkConnectionManagerFactory, "networkConnectionManagerFactory");
        Preconditions.checkNotNull(restoreLocations, "restoreLocations");
        // The manager exists before the first location is tried, so a failure at any location can
        // still close it.
        NetworkConnectionManager manager = networkConnectionManagerFactory.create(true);
        try {
            for (NetworkConfiguration location : restoreLocations) {
                manager.connectAlternativeNetworkLocation(location);
            }
        } catch (RuntimeException ex) {
            // Closes the locations connected before the failing one. With no locations at all, the
            // manager is returned with nothing connected.
            manager.close();
            throw ex;
        }
        return manager;
    }
}
