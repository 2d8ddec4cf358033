/*
 * Implements InstallPath over the installation directory reported by
 * InstallationDirectoryLocation, converting its File to a Path on every call; KeyStoreLocation
 * builds on resolve.
 */
package com.jalvelio.service.locations;

import com.jalvelio.common.config.InstallPath;
import com.jalvelio.shared.startup.InstallationDirectoryLocation;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class InstallPathImpl implements InstallPath {

    private final InstallationDirectoryLocation installationDirectoryLocation;

    @Autowired
    InstallPathImpl(InstallationDirectoryLocation installationDirectoryLocation) {
        this.installationDirectoryLocation = installationDirectoryLocation;
    }

    public Path get() {
        return installationDirectoryLocation.getInstallDir().toPath();
    }

    @Override
    public Path resolve(String filename) {
        // E.g. install directory /opt/app and name keystore give /opt/app/keystore.
        return get().resolve(filename);
    }
}
