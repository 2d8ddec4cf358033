/*
 * Immutable value that holds a network path, the choice to skip files marked offline, and an
 * optional username and password. An empty Optional marks a credential that was not supplied;
 * nothing here checks or changes the values.
 */
package com.jalvelio.ui.networks;

import java.util.Optional;

public class NetworkVolumeUiModel {
    private final String networkPath;
    private final boolean filesMarkedOfflineSkipped;
    private final Optional<String> userName;
    private final Optional<String> password;

    public NetworkVolumeUiModel(final String networkPath, final boolean filesMarkedOfflineSkipped,
            final Optional<String> userName, final Optional<String> password) {
        this.networkPath = networkPath;
        this.filesMarkedOfflineSkipped = filesMarkedOfflineSkipped;
        this.userName = userName;
        this.password = password;
    }

    public String getNetworkPath() {
        return this.networkPath;
    }

    public boolean isFilesMarkedOfflineSkipped() {
        return this.filesMarkedOfflineSkipped;
    }

    public Optional<String> getUserName() {
        return this.userName;
    }

    public Optional<String> getPassword() {
        return this.password;
    }
}
