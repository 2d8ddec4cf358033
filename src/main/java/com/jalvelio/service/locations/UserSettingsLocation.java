/*
 * Gives the location of a5backup.properties by resolving that fixed name against the injected
 * ConfigPath on every getPath call.
 */
package com.jalvelio.service.locations;

import com.jalvelio.common.config.ConfigPath;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserSettingsLocation {
    /**
     * Public so that other code can name the file without building the path.
     */
    public static final String FILENAME = "a5backup.properties";

    private final ConfigPath configPath;

    @Autowired
    public UserSettingsLocation(ConfigPath configPath) {
        this.configPath = configPath;
    }

    public Path getPath() {
        return configPath.resolve(FILENAME);
    }

}
