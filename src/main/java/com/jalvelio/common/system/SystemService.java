/*
 * Contract for querying the host system: support, host, user and domain names, environment
 * variables and their case sensitivity, boot time, and, through OsInfoSupplier, operating system
 * details.
 */
package com.jalvelio.common.system;

import com.google.common.collect.ImmutableMap;

import java.util.Optional;
import java.util.OptionalLong;

public interface SystemService extends OsInfoSupplier {
    boolean isSupported();

    boolean isOperatingSystemEnvironmentVariableNamesCaseSensitive();

    String getHostName();

    Optional<String> getUserName();

    Optional<String> getDomainName();

    String getShortHostName();

    ImmutableMap<String, String> getEnvironment();

    String getEnvironmentVariable(String variableName);

    /**
     * Boot timestamp.
     * @return empty if not supported by the implementation.
     */
    OptionalLong getBootTimestamp();
}
