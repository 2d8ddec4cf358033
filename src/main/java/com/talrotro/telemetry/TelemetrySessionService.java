package com.talrotro.telemetry;

import java.util.Optional;

/**
 * A telemetry session of a program run: its own items go under the session's operation id, and
 * the operations it starts name the session as their parent.
 */
public class TelemetrySessionService extends PooledTelemetryOperations implements TelemetrySession {

    public TelemetrySessionService(TelemetryClientPool clientPool, TelemetryClientConfiguration configuration) {
        // No name and no parent: the session is the root that its operations point to.
        super(clientPool, configuration, null, Optional.empty());
    }

    @Override
    public TelemetryOperations startOperation(String name) {
        // Each call builds a new operation that shares this session's pool and configuration.
        return new PooledTelemetryOperations(getClientPool(), getConfiguration(), name, getOperationId());
    }
}
