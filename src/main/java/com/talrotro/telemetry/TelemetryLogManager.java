package com.talrotro.telemetry;

/**
 * Forwards the events of chosen loggers to telemetry as traces (and exceptions).
 */
public interface TelemetryLogManager {

    /**
     * Sets the instrumentation key the forwarded items are sent under.
     */
    void setTelemetryContext(String instrumentationKey);

    /**
     * Forwards the events of the named logger at the given level (a Log4j level name) and above.
     */
    void registerAppender(String logger, String level);

    /**
     * Stops forwarding for every logger registered so far.
     */
    void removeAllAppenders();
}
