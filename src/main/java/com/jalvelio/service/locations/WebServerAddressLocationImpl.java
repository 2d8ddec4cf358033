/*
 * Supplies the WebServerAddressLocation path as webserver.json resolved against the injected
 * ConfigPath. The class is package-private, so callers depend on the shared interface rather than
 * on this type.
 */
package com.jalvelio.service.locations;

import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.shared.web.WebServerAddressLocation;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class WebServerAddressLocationImpl implements WebServerAddressLocation {

    private final ConfigPath configPath;

    @Autowired
    WebServerAddressLocationImpl(ConfigPath configPath) {
        this.configPath = configPath;
    }

    @Override
    public Path getPath() {
        return configPath.resolve("webserver.json");
    }
}
