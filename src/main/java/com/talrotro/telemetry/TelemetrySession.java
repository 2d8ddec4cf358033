package com.talrotro.telemetry;

/**
 * A telemetry session: tracks items itself and starts operations that group the items of one
 * piece of work under their own operation id.
 */
public interface TelemetrySession extends TelemetryOperations {

    /**
     * A session that tracks nothing, for callers that run without telemetry.
     */
    TelemetrySession NO_OP = new NoOpTelemetryOperations();

    /**
     * Starts an operation whose parent is this session; close it when the work ends.
     */
    TelemetryOperations startOperation(String name);
}
