/*
 * Checks that the telemetry log filter decides by the "Logger" property of a trace. A trace whose
 * logger is RestoreProducer's class name is rejected by process, and one whose logger is
 * ApplicationTelemetryService's name is accepted.
 */
package com.jalvelio.service.telemetry;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.jalvelio.restore.RestoreProducer;
import com.microsoft.applicationinsights.telemetry.TraceTelemetry;

/**
 * Traces that the telemetry appender raises from a listed class are dropped; others pass.
 */
class ApplicationTelemetryLogFilterTest {

    @Test
    void tracesOfListedLoggersAreDropped() {
        ApplicationTelemetryLogFilter filter = new ApplicationTelemetryLogFilter();
        TraceTelemetry listed = new TraceTelemetry("restored");
        // The property holds the fully qualified class name from getName(), so the key and the
        // name form must match what the filter looks up.
        listed.getProperties().put("Logger", RestoreProducer.class.getName());
        TraceTelemetry other = new TraceTelemetry("started");
        other.getProperties().put("Logger", ApplicationTelemetryService.class.getName());

        assertFalse(filter.process(listed));
        assertTrue(filter.process(other));
    }
}
