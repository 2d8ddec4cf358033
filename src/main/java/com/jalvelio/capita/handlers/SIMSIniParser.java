/*
 * Holds the key/value pairs of one ini file for lookup. load parses the file leniently and
 * flattens global and section entries into a single map, and each getter reads one fixed key,
 * returning empty when that key is absent. Subclasses change which key a getter reads by calling
 * getProperty with another name.
 */
package com.jalvelio.capita.handlers;

import com.jalvelio.capita.ini.Ini;
import com.jalvelio.capita.ini.IniParser;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Optional;

public class SIMSIniParser {
    private final Map<String, String> properties = Maps.newHashMap();

    public void load(File file) throws IOException {
        // Cleared before parsing, so a file that fails to parse leaves no properties from an
        // earlier load.
        properties.clear();
        final Ini ini = IniParser.parse(file.toPath(), IniParser.Mode.LENIENT);
        // Lenient flattening lets a key in a section overwrite the same key from the global part
        // or from another section instead of throwing.
        properties.putAll(ini.flatten(Ini.FlattenMode.LENIENT));
    }

    Optional<String> getProperty(String property) {
        return Optional.ofNullable(properties.get(property));
    }

    public Optional<String> getSIMS_SharedDirectory() {
        return getProperty("SIMSDirectory");
    }

    public Optional<String> getServerName() {
        return getProperty("ServerName");
    }

    public Optional<String> getDatabaseName() {
        return getProperty("DatabaseName");
    }

    public Optional<String> getRedirectPath() {
        return getProperty("REDIRECT");
    }

    public Optional<String> getSIMS_DotNetDirectory() {
        return getProperty("SIMSDotNetDirectory");
    }

    public Optional<String> getSimsDB_Attach() {
        return getProperty("SIMSSQLAppsDirectory");
    }

    public Optional<String> getFMS_ConnectDirectory() {
        return getProperty("FinanceDirectory");
    }

    public Optional<String> getFMS_DB_Attach() {
        return getProperty("FMSSQLAppsDirectory");
    }
}
