/*
 * Supplies the application's configuration directory as a Path by converting the File that
 * AppLocations reports on every call; component scanning registers it as a ConfigPath bean.
 */
package com.jalvelio.service.locations;

import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.shared.startup.AppLocations;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigPathImpl implements ConfigPath {

    private final AppLocations appLocations;

    @Autowired
    public ConfigPathImpl(AppLocations appLocations) {
        this.appLocations = appLocations;
    }

    @Override
    public Path get() {
        return appLocations.getConfigDir().toPath();
    }
}
