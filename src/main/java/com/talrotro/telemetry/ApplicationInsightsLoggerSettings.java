package com.talrotro.telemetry;

import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * One logger whose events are forwarded to telemetry, and the lowest level forwarded. Written to
 * the connection settings as "logger|level" (see {@link #toString()}).
 */
public final class ApplicationInsightsLoggerSettings {

    private final String logger;
    private final String level;

    public ApplicationInsightsLoggerSettings(String logger, String level) {
        this.logger = Preconditions.checkNotNull(logger, "logger");
        this.level = Preconditions.checkNotNull(level, "level");
    }

    public String getLogger() {
        return logger;
    }

    public String getLevel() {
        return level;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ApplicationInsightsLoggerSettings)) {
            return false;
        }
        ApplicationInsightsLoggerSettings that = (ApplicationInsightsLoggerSettings) o;
        // Both fields are non-null by construction, so equals needs no null checks.
        return logger.equals(that.logger) && level.equals(that.level);
    }

    @Override
    public int hashCode() {
        return Objects.hash(logger, level);
    }

    /**
     * The persisted form, parsed back by splitting on '|'.
     */
    @Override
    public String toString() {
        // Splitting on '|' recovers both parts only when the logger name holds no '|'.
        return logger + "|" + level;
    }
}
