/*
 * Reads the database and server names from the Database and Server keys instead of the keys
 * SIMSIniParser uses.
 */
package com.jalvelio.capita.handlers;

import java.util.Optional;

public class FMSIniParser extends SIMSIniParser {

    @Override
    public Optional<String> getDatabaseName() {
        return getProperty("Database");
    }

    @Override
    public Optional<String> getServerName() {
        return getProperty("Server");
    }
}
