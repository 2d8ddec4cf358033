package com.jalvelio.ui;

import com.google.common.eventbus.EventBus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UIEventService {
    private final EventBus eventBus;
    private final UiPreconditions uiPreconditions;

    @Autowired
    public UIEventService(final EventBus eventBus, final UiPreconditions uiPreconditions) {
        this.eventBus = eventBus;
        this.uiPreconditions = uiPreconditions;
    }

    /**
     * Posts the event to the event bus; must be called on the UI thread.
     */
    public void post(final Object event) {
        // Fails before posting when called off the UI thread, so subscribers are invoked on that
        // thread.
        uiPreconditions.checkUiThread();
        eventBus.post(event);
    }
}
