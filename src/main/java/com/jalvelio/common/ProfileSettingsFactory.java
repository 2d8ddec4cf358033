/*
 * Loads a Java properties file from the path given by the injected location and returns its
 * entries as an unmodifiable string map. The file is opened again on each call, so edits show up
 * on the next one. A missing file yields an empty map, and any other read failure is thrown as
 * UncheckedIOException.
 */
package com.jalvelio.common;

import com.jalvelio.service.locations.ProfiledUserSettingsLocation;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reads the profiled settings (the deployment profile properties file in the config folder) as a
 * map of names to values. The file is read afresh on every call; a missing file gives no settings.
 */
@Component
public class ProfileSettingsFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProfileSettingsFactory.class);

    private final ProfiledUserSettingsLocation location;

    @Autowired
    public ProfileSettingsFactory(ProfiledUserSettingsLocation location) {
        this.location = location;
    }

    public Map<String, String> get() {
        final Path path = location.getPath();
        final Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(path)) {
            properties.load(in);
        } catch (NoSuchFileException ex) {
            LOGGER.debug("No profiled settings at {}", path);
            return Collections.emptyMap();
        } catch (IOException ex) {
            throw new UncheckedIOException("Unable to read profiled settings from " + path, ex);
        }
        final Map<String, String> settings = new HashMap<>();
        // stringPropertyNames lists only entries whose key and value are both Strings, so the
        // copied map holds strings only.
        for (String name : properties.stringPropertyNames()) {
            settings.put(name, properties.getProperty(name));
        }
        // The map is freshly built on each call and wrapped unmodifiable, so callers get their own
        // read-only copy.
        return Collections.unmodifiableMap(settings);
    }
}
