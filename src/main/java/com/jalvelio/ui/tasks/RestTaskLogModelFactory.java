/*
 * Spring component that returns a new RestTaskLogModel on each create call, handing the same
 * injected string resource, REST service, async request service and UI preconditions to every
 * instance. Because each model keeps its own list, tracking id, level and handlers, separate views
 * can load different task logs independently.
 */
package com.jalvelio.ui.tasks;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.UiPreconditions;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class RestTaskLogModelFactory implements TaskLogModelFactory {
    private final StringResource stringResource;
    private final RestService restService;
    private final AsyncRequestService asyncRequestService;
    private final UiPreconditions uiPreconditions;

    @Autowired
    RestTaskLogModelFactory(StringResource stringResource,
                            RestService restService,
                            AsyncRequestService asyncRequestService,
                            UiPreconditions uiPreconditions) {
        this.stringResource = stringResource;
        this.restService = restService;
        this.asyncRequestService = asyncRequestService;
        this.uiPreconditions = uiPreconditions;
    }

    @Override
    public TaskLogModel create() {
        // Nothing is cached; each call builds a fresh model.
        return new RestTaskLogModel(stringResource, restService, asyncRequestService, uiPreconditions);
    }
}
