/*
 * Common contract for the live and backup report generators. It takes a report time, a
 * cancellation token, a telemetry session and a status sink, and returns the report as bytes. Both
 * implementations here return a zipped report folder.
 */
package com.jalvelio.service.report.selection;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusText;
import com.talrotro.telemetry.TelemetrySession;

import java.time.Instant;

public interface ReportGenerator {
    byte[] generateReport(
            Instant reportTime,
            CancellationToken cancellationToken,
            TelemetrySession telemetrySession,
            StatusText statusText) throws Exception;
}
