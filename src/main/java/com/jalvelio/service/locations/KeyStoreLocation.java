/*
 * Locates the keystore file by resolving its fixed name against the installation directory, so it
 * does not depend on any setting store.
 */
package com.jalvelio.service.locations;

import com.jalvelio.common.config.InstallPath;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class KeyStoreLocation {

    public static final String FILENAME = "keystore";
    private final InstallPath installPath;

    @Autowired
    public KeyStoreLocation(InstallPath installPath) {
        this.installPath = installPath;
    }

    public Path getPath() {
        return installPath.resolve(FILENAME);
    }
}
