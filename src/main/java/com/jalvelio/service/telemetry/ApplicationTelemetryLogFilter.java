/*
 * Telemetry processor that drops exception and trace items logged by a fixed set of payload,
 * statistics and restore classes, and passes every other item through. The telemetry service adds
 * it to the active Application Insights configuration, so items sent through that configuration
 * pass through it first.
 */
package com.jalvelio.service.telemetry;

import com.jalvelio.backup.payload.HashedPayloadResultLoggerVisitor;
import com.jalvelio.backup.payload.PayloadResultLogger;
import com.jalvelio.backup.payload.TransmitPayloadResultLoggerVisitor;
import com.jalvelio.backup.statistics.ChangeEventEstimationIndexVisitor;
import com.jalvelio.restore.RestoreDataVisitor;
import com.jalvelio.restore.RestoreMetaVisitor;
import com.jalvelio.restore.RestoreProducer;
import com.google.common.collect.ImmutableSet;
import com.microsoft.applicationinsights.telemetry.ExceptionTelemetry;
import com.microsoft.applicationinsights.telemetry.Telemetry;
import com.microsoft.applicationinsights.telemetry.TraceTelemetry;
import com.talrotro.telemetry.TelemetryLogFilter;

import java.util.Set;

public class ApplicationTelemetryLogFilter implements TelemetryLogFilter {

  /**
   * Fully qualified class names, matched exactly against the logger name stored on each exception
   * or trace item.
   */
  private final Set<String> mutableClassNames =
      ImmutableSet.of(
          PayloadResultLogger.class.getName(),
          HashedPayloadResultLoggerVisitor.class.getName(),
          TransmitPayloadResultLoggerVisitor.class.getName(),
          ChangeEventEstimationIndexVisitor.class.getName(),
          RestoreProducer.class.getName(),
          RestoreMetaVisitor.class.getName(),
          RestoreDataVisitor.class.getName());

  /**
   * An item with no Logger property looks up null, which the immutable set reports as absent, so
   * that item is kept.
   */
  @Override
  public boolean process(Telemetry telemetry) {
    // Items that are neither exceptions nor traces are kept without any lookup.
    if (!(telemetry instanceof ExceptionTelemetry) && !(telemetry instanceof TraceTelemetry)) {
      return true;
    }

    // Returning false discards the item; the check uses the logger name the telemetry appender
    // stores in the item's properties.
    return !mutableClassNames.contains(
        telemetry.getProperties().get("Logger"));
  }
}
