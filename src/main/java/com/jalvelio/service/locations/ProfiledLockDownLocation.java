/*
 * Gives the location of p_system2.properties by resolving that fixed name against the injected
 * ConfigPath; each getPath call resolves it afresh and nothing is cached.
 */
package com.jalvelio.service.locations;

import com.jalvelio.common.config.ConfigPath;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProfiledLockDownLocation {
    public static final String FILENAME = "p_system2.properties";

    private final ConfigPath configPath;

    @Autowired
    public ProfiledLockDownLocation(ConfigPath configPath) {
        this.configPath = configPath;
    }

    public Path getPath() {
        return configPath.resolve(FILENAME);
    }
}
