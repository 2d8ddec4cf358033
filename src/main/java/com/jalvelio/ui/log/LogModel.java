/*
 * Keeps the summary-shown flag in LogSettings and announces each change on the shared EventBus.
 * setSummary stores the value before posting, so subscribers reading isSummary see the new value;
 * it posts even when the value is unchanged.
 */
package com.jalvelio.ui.log;

import com.google.common.eventbus.EventBus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class LogModel {
    private final EventBus eventBus;
    private final LogSettings settings;

    @Autowired
    LogModel(EventBus eventBus, LogSettings settings) {
        this.eventBus = eventBus;
        this.settings = settings;
    }

    public boolean isSummary() {
        return settings.isSummaryShown();
    }

    public void setSummary(boolean summary) {
        settings.setSummaryShown(summary);
        eventBus.post(new SummaryChangedEvent());
    }

    static class SummaryChangedEvent {
        /**
         * The private constructor means only LogModel creates these events.
         */
        private SummaryChangedEvent() { }
    }
}
