package com.talrotro.telemetry;

import com.microsoft.applicationinsights.extensibility.TelemetryProcessor;

/**
 * A telemetry processor that decides which log items (traces, exceptions) are sent: process
 * returns false to drop an item.
 */
public interface TelemetryLogFilter extends TelemetryProcessor {
}
