package com.talrotro.telemetry;

import com.microsoft.applicationinsights.TelemetryClient;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The telemetry clients of open sessions and operations, so that a configuration change reaches
 * every one of them.
 */
public class TelemetryClientPool {

    private static final Logger LOGGER = LoggerFactory.getLogger(TelemetryClientPool.class);

    /**
     * An identity set tells clients apart by reference, whatever their equals does.
     */
    private final Set<TelemetryClient> clients = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * @return a new client configured from the configuration; give it back with {@link #release}.
     */
    public synchronized TelemetryClient acquire(TelemetryClientConfiguration configuration) {
        TelemetryClient client = new TelemetryClient(configuration.getTelemetryConfiguration());
        configuration.applyTo(client);
        clients.add(client);
        return client;
    }

    /**
     * Sends what the client still holds and forgets it.
     */
    public synchronized void release(TelemetryClient client) {
        // Only a client still in the pool is flushed, so releasing it twice, or releasing a client
        // the pool never gave out, does nothing.
        if (clients.remove(client)) {
            client.flush();
        }
    }

    public synchronized void reconfigureClients(TelemetryClientConfiguration configuration) {
        LOGGER.debug("reconfiguring {} telemetry clients", clients.size());
        // Runs under the pool lock, so no client is added or removed while the loop runs.
        clients.forEach(configuration::applyTo);
    }

    synchronized int size() {
        return clients.size();
    }
}
