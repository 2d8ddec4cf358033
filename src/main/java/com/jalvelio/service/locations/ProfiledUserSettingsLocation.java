/*
 * Gives the location of a5profile.properties by resolving that fixed name against the injected
 * ConfigPath on each getPath call; the name is public so other code can refer to it.
 */
package com.jalvelio.service.locations;

import com.jalvelio.common.config.ConfigPath;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProfiledUserSettingsLocation {
    public static final String FILENAME = "a5profile.properties";

    private final ConfigPath configPath;

    @Autowired
    public ProfiledUserSettingsLocation(ConfigPath configPath) {
        this.configPath = configPath;
    }

    public Path getPath() {
        return configPath.resolve(FILENAME);
    }

}
