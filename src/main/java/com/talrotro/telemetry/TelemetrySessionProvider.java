package com.talrotro.telemetry;

/**
 * Gives the current telemetry session, built from the current telemetry settings.
 */
@FunctionalInterface
public interface TelemetrySessionProvider {

    /**
     * An implementation can return TelemetrySession.NO_OP when telemetry is disabled.
     */
    TelemetrySession get();
}
