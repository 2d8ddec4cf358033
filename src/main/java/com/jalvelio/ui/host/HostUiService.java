/*
 * Fetches host status for the UI. getStatus first checks that it runs on a background thread, then
 * asks the REST service for the "host" resource as a HostStateTransferModel.
 */
package com.jalvelio.ui.host;

import com.jalvelio.dto.host.HostStateTransferModel;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.UiPreconditions;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HostUiService {
    private final UiPreconditions uiPreconditions;
    private final RestService restService;

    @Autowired
    public HostUiService(UiPreconditions uiPreconditions, RestService restService) {
        this.uiPreconditions = uiPreconditions;
        this.restService = restService;
    }

    public HostStateTransferModel getStatus() {
        uiPreconditions.checkBackgroundThread();
        return restService.getForObject("host", HostStateTransferModel.class);
    }
}
