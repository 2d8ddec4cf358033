/*
 * Provides the shared Capita view controller as a Spring component fixed to CapitaModule.SIMS; it
 * adds no behaviour of its own, and its collaborators arrive by constructor injection.
 */
package com.jalvelio.ui.capita;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.capita.CapitaModule;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.settings.DataDirectorySetting;
import com.jalvelio.ui.settings.UiSettings;
import com.google.common.eventbus.EventBus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean that binds the shared Capita view controller to the SIMS module.
 */
@Component
public class SimsViewController extends CapitaViewController {

    @Autowired
    SimsViewController(StringResource strRes, EventBus eventBus, AsyncRequestService requestService, RestService restService, DataDirectorySetting dataDirectorySetting, UiSettings uiSettings) {
        // The module is the only argument not injected; everything else is passed to the shared
        // controller unchanged.
        super(strRes, CapitaModule.SIMS, eventBus, requestService, restService, dataDirectorySetting, uiSettings);
    }
}
