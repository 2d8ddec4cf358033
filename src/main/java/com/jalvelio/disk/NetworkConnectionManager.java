package com.jalvelio.disk;

import com.jalvelio.common.NetworkConfiguration;
import com.jalvelio.scan.MountInput;

/**
 * Also AutoCloseable; close is redeclared without a throws clause so try-with-resources needs no
 * catch.
 */
public interface NetworkConnectionManager extends MountInput.ConnectionManager, AutoCloseable {

    /**
     * Connect to the given network location.  Credentials used may be different than the default.
     */
    void connectAlternativeNetworkLocation(NetworkConfiguration networkConfigurationDescription);

    @Override
    void close();
}
