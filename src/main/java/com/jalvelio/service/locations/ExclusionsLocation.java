/*
 * Locates the exclusions file by resolving its fixed name through ConfigPath, so its place does
 * not depend on the data directory setting.
 */
package com.jalvelio.service.locations;

import com.jalvelio.common.config.ConfigPath;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Deprecated
public class ExclusionsLocation {

    public static final String FILENAME = "exclusions.xml";
    private final ConfigPath configPath;

    @Autowired
    public ExclusionsLocation(ConfigPath configPath) {
        this.configPath = configPath;
    }

    public Path getPath() {
        return configPath.resolve(FILENAME);
    }
}
