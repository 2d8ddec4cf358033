/*
 * Ties one pooled TelemetryClient to one operation for the life of this object. The constructor
 * takes a client from the pool and stamps the operation id, parent id and name on its context.
 * Each track method asks shouldTrack, adds the operation's properties to the item and hands it to
 * the client. close gives the client back. The properties map is shared mutable state that callers
 * fill through getProperties and that every later item reads.
 */
package com.talrotro.telemetry;

import com.microsoft.applicationinsights.TelemetryClient;
import com.microsoft.applicationinsights.telemetry.PageViewTelemetry;
import com.microsoft.applicationinsights.telemetry.RemoteDependencyTelemetry;
import com.microsoft.applicationinsights.telemetry.RequestTelemetry;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks through a client taken from the pool under one operation id; every item carries the
 * operation's properties. Nothing is handed to the client while telemetry is disabled, and every
 * item is logged at debug level.
 */
class PooledTelemetryOperations implements TelemetryOperations {

    private static final Logger LOGGER = LoggerFactory.getLogger(PooledTelemetryOperations.class);

    private final TelemetryClientPool clientPool;
    private final TelemetryClientConfiguration configuration;
    private final TelemetryClient client;
    private final String operationId;
    private final Optional<String> parentId;
    private final Map<String, String> properties = new ConcurrentHashMap<>();
    private volatile boolean closed;

    PooledTelemetryOperations(TelemetryClientPool clientPool, TelemetryClientConfiguration configuration,
                              String operationName, Optional<String> parentId) {
        this.clientPool = clientPool;
        this.configuration = configuration;
        // The client is held from here until close, so an instance that is never closed keeps its
        // client out of the pool.
        this.client = clientPool.acquire(configuration);
        // A fresh random UUID per instance, set on the client's context, so all items tracked here
        // share one operation id.
        this.operationId = UUID.randomUUID().toString();
        this.parentId = parentId;
        this.client.getContext().getOperation().setId(operationId);
        // Parent id and name are set only when given; otherwise the context keeps whatever the
        // acquired client already carries.
        parentId.ifPresent(this.client.getContext().getOperation()::setParentId);
        if (operationName != null) {
            this.client.getContext().getOperation().setName(operationName);
        }
    }

    protected TelemetryClientPool getClientPool() {
        return clientPool;
    }

    protected TelemetryClientConfiguration getConfiguration() {
        return configuration;
    }

    private boolean shouldTrack(String kind, String name) {
        // Logged before the check, so every call appears at debug level even when the item is then
        // dropped.
        LOGGER.debug("telemetry {} '{}' (operation {})", kind, name, operationId);
        // isEnabled is read on each call, so setEnabled on the shared configuration affects later
        // items of operations that are already open.
        return !closed && configuration.isEnabled();
    }

    /**
     * Item properties win over operation properties with the same key: operation {a=1} and item
     * {a=2} give a=2. A new map is built, so the shared map stays unchanged; a null item map gives
     * just a copy of the operation properties.
     */
    private Map<String, String> withProperties(Map<String, String> itemProperties) {
        Map<String, String> merged = new HashMap<>(properties);
        if (itemProperties != null) {
            merged.putAll(itemProperties);
        }
        return merged;
    }

    @Override
    public void trackEvent(String name, Map<String, String> eventProperties, Map<String, Double> metrics) {
        if (shouldTrack("event", name)) {
            // A null metrics map is replaced with an empty one before it reaches the client.
            client.trackEvent(name, withProperties(eventProperties), metrics == null ? new HashMap<>() : metrics);
        }
    }

    @Override
    public void trackPageView(String name) {
        if (shouldTrack("page view", name)) {
            PageViewTelemetry pageView = new PageViewTelemetry(name);
            pageView.getProperties().putAll(properties);
            client.trackPageView(pageView);
        }
    }

    @Override
    public void trackException(Exception exception, Map<String, String> exceptionProperties, Map<String, Double> metrics) {
        // The exception must not be null, since its class name is read before the check.
        if (shouldTrack("exception", exception.getClass().getName())) {
            client.trackException(exception, withProperties(exceptionProperties),
                    metrics == null ? new HashMap<>() : metrics);
        }
    }

    @Override
    public void trackDependency(RemoteDependencyTelemetry dependencyTelemetry) {
        if (shouldTrack("dependency", dependencyTelemetry.getName())) {
            // putIfAbsent means values already on the caller's dependency telemetry win over
            // operation properties, the reverse of withProperties; the caller's object is changed
            // in place.
            properties.forEach(dependencyTelemetry.getProperties()::putIfAbsent);
            client.trackDependency(dependencyTelemetry);
        }
    }

    @Override
    public void trackRequest(String name, Date timestamp, long durationMillis, String responseCode, boolean success) {
        if (shouldTrack("request", name)) {
            RequestTelemetry request = new RequestTelemetry(name, timestamp, durationMillis, responseCode, success);
            request.getProperties().putAll(properties);
            client.trackRequest(request);
        }
    }

    @Override
    public Optional<String> getOperationId() {
        return Optional.of(operationId);
    }

    @Override
    public Optional<String> getParentId() {
        return parentId;
    }

    @Override
    public Map<String, String> getProperties() {
        // The live map, not a copy: entries added later apply to every item tracked afterwards.
        // Being a ConcurrentHashMap, it rejects null keys and values.
        return properties;
    }

    /**
     * Flushes the client and returns it to the pool; later items are dropped.
     */
    @Override
    public void close() {
        // The flag makes repeated calls release the client only once, and once set, shouldTrack
        // drops every later item.
        if (!closed) {
            closed = true;
            clientPool.release(client);
        }
    }
}
