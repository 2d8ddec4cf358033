/*
 * Copies the version, the role instance, the operating system name and version, and the optional
 * account and platform ids into a telemetry client configuration in one static call.
 */
package com.talrotro.telemetry;

import com.jalvelio.common.system.SystemService;

import java.util.Optional;

/**
 * Fills a {@link TelemetryClientConfiguration} with the values of the running program.
 */
public final class TelemetryConfigurationFunctions {

    private TelemetryConfigurationFunctions() {
    }

    public static void updateConfiguration(TelemetryClientConfiguration configuration,
                                           SystemService systemService,
                                           String version,
                                           String roleInstance,
                                           Optional<String> accountId,
                                           Optional<String> platformId) {
        configuration.setVersion(version);
        // A null or empty role instance falls back to the host name reported by the system
        // service, so the role is never left blank.
        configuration.setRoleInstance(roleInstance == null || roleInstance.isEmpty()
                ? systemService.getHostName()
                : roleInstance);
        configuration.setOperatingSystem(System.getProperty("os.name"), System.getProperty("os.version"));
        configuration.setAccountId(accountId);
        configuration.setPlatformId(platformId);
    }
}
