package com.talrotro.telemetry;

import com.microsoft.applicationinsights.telemetry.RemoteDependencyTelemetry;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The tracking calls of one telemetry operation (or of a whole session). Closing ends the operation
 * and hands its items on.
 */
public interface TelemetryOperations extends AutoCloseable {

    /**
     * Operations that track nothing: used where telemetry is disabled or cannot be configured.
     */
    TelemetryOperations NO_OP = new NoOpTelemetryOperations();

    /**
     * Collections.emptyMap is immutable, so an implementation that adds to the passed maps throws
     * UnsupportedOperationException when called through this overload.
     */
    void trackEvent(String name, Map<String, String> properties, Map<String, Double> metrics);

    /**
     * Tracks an event that carries no properties or metrics of its own.
     */
    default void trackEvent(String name) {
        trackEvent(name, Collections.emptyMap(), Collections.emptyMap());
    }

    void trackPageView(String name);

    void trackException(Exception exception, Map<String, String> properties, Map<String, Double> metrics);

    void trackDependency(RemoteDependencyTelemetry dependencyTelemetry);

    void trackRequest(String name, Date timestamp, long durationMillis, String responseCode, boolean success);

    /**
     * @return the id of this operation, sent with outgoing requests so the server can correlate them.
     */
    Optional<String> getOperationId();

    /**
     * @return the id of the operation (or session) this one runs inside.
     */
    Optional<String> getParentId();

    /**
     * @return the properties added to every item this operation tracks; callers may add to them.
     */
    Map<String, String> getProperties();

    /**
     * Redeclared without a throws clause, so try-with-resources over an operation needs no catch
     * for Exception.
     */
    @Override
    void close();

    /**
     * Tracks nothing; properties put on it are kept only so callers can read them back.
     */
    class NoOpTelemetryOperations implements TelemetrySession {

        /**
         * Synchronised because callers add to this map through getProperties. Iterating it still
         * needs a lock on the map. TelemetryOperations.NO_OP and TelemetrySession.NO_OP are
         * separate instances with separate maps.
         */
        private final Map<String, String> properties = Collections.synchronizedMap(new HashMap<>());

        @Override
        public TelemetryOperations startOperation(String name) {
            // A fresh instance per call, so properties put on one operation never appear on the
            // session or on another operation.
            return new NoOpTelemetryOperations();
        }

        @Override
        public void trackEvent(String name, Map<String, String> properties, Map<String, Double> metrics) {
            // telemetry disabled: the event is dropped
        }

        @Override
        public void trackPageView(String name) {
            // telemetry disabled: the page view is dropped
        }

        @Override
        public void trackException(Exception exception, Map<String, String> properties, Map<String, Double> metrics) {
            // telemetry disabled: the exception is dropped
        }

        @Override
        public void trackDependency(RemoteDependencyTelemetry dependencyTelemetry) {
            // telemetry disabled: the dependency call is dropped
        }

        @Override
        public void trackRequest(String name, Date timestamp, long durationMillis, String responseCode, boolean success) {
            // telemetry disabled: the request is dropped
        }

        @Override
        public Optional<String> getOperationId() {
            // There is no operation, so callers have no id to send or to correlate with.
            return Optional.empty();
        }

        @Override
        public Optional<String> getParentId() {
            return Optional.empty();
        }

        @Override
        public Map<String, String> getProperties() {
            return properties;
        }

        @Override
        public void close() {
            // This clears the map for every holder of the same instance, so closing a shared NO_OP
            // empties properties that others put on it.
            properties.clear();
        }
    }
}
