/*
 * Holds one immutable set of telemetry settings. The constructor turns optional inputs into fixed
 * values, so equals and hashCode can compare all five fields directly and callers never meet a
 * null flag or a null list.
 */
package com.talrotro.telemetry;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

/**
 * The Application Insights settings an account's connection settings carry: the instrumentation
 * key, the storage platform id, whether live metrics and performance counters are on, and the
 * loggers forwarded to telemetry.
 */
public final class ApplicationInsightsSettings {

    private final String instrumentationKey;
    private final String platformId;
    private final boolean liveMetrics;
    private final boolean performanceCounters;
    private final List<ApplicationInsightsLoggerSettings> loggers;

    public ApplicationInsightsSettings(String instrumentationKey, String platformId, Boolean liveMetrics,
                                       Boolean performanceCounters, List<ApplicationInsightsLoggerSettings> loggers) {
        // Only the instrumentation key is required; a null key fails here with a
        // NullPointerException naming the parameter, while a null platformId is kept as null.
        this.instrumentationKey = Preconditions.checkNotNull(instrumentationKey, "instrumentationKey");
        this.platformId = platformId;
        // The flags arrive boxed: null and FALSE both become false, so a source that omits a flag
        // turns that feature off, and TRUE.equals avoids unboxing a null.
        this.liveMetrics = Boolean.TRUE.equals(liveMetrics);
        this.performanceCounters = Boolean.TRUE.equals(performanceCounters);
        // The list is copied into an ImmutableList, so later changes to the caller's list do not
        // show here and getLoggers hands out an unmodifiable list; null becomes an empty list, and
        // a null element fails, as ImmutableList rejects nulls.
        this.loggers = loggers == null ? ImmutableList.of() : ImmutableList.copyOf(loggers);
    }

    public String getInstrumentationKey() {
        return instrumentationKey;
    }

    public String getPlatformId() {
        return platformId;
    }

    public boolean getLiveMetrics() {
        return liveMetrics;
    }

    public boolean getPerformanceCounters() {
        return performanceCounters;
    }

    public List<ApplicationInsightsLoggerSettings> getLoggers() {
        return loggers;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ApplicationInsightsSettings)) {
            return false;
        }
        ApplicationInsightsSettings that = (ApplicationInsightsSettings) o;
        // platformId is the only field that can be null, hence Objects.equals for it alone.
        return liveMetrics == that.liveMetrics
                && performanceCounters == that.performanceCounters
                && instrumentationKey.equals(that.instrumentationKey)
                && Objects.equals(platformId, that.platformId)
                && loggers.equals(that.loggers);
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal settings hash alike.
        return Objects.hash(instrumentationKey, platformId, liveMetrics, performanceCounters, loggers);
    }
}
