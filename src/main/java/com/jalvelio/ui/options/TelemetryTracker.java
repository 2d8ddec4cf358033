package com.jalvelio.ui.options;

/**
 * Callback that reports a named model change; NO_OP ignores every call.
 */
public interface TelemetryTracker {
    TelemetryTracker NO_OP = (name, model) -> {};

    void track(String name, Object model);
}
