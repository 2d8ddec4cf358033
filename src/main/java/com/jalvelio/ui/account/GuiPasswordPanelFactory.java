/*
 * Spring-managed factory that holds the services a password panel needs. They are injected once
 * through the constructor and handed to each new panel together with the requested event type.
 */
package com.jalvelio.ui.account;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.PasswordFactory;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.rest.RestErrorInfoUtilities;
import com.google.common.eventbus.EventBus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GuiPasswordPanelFactory {
    private final StringResource strRes;
    private final UiStyles uiStyles;
    private final EventBus eventBus;
    private final UiImages uiImages;
    private final RestService restService;
    private final AsyncRequestService requestService;
    private final RestErrorInfoUtilities restErrorInfoUtilities;
    private final PasswordFactory passwordFactory;

    @Autowired
    public GuiPasswordPanelFactory(
	StringResource strRes,
	UiStyles uiStyles,
	EventBus eventBus,
	UiImages uiImages,
	RestService restService,
	AsyncRequestService requestService,
	RestErrorInfoUtilities restErrorInfoUtilities,
	PasswordFactory passwordFactory)
    {
	this.strRes = strRes;
	this.uiStyles = uiStyles;
	this.eventBus = eventBus;
	this.uiImages = uiImages;
	this.restService = restService;
	this.requestService = requestService;
	this.restErrorInfoUtilities = restErrorInfoUtilities;
	this.passwordFactory = passwordFactory;
    }

    /**
     * Each call builds a new panel and nothing is cached, so two calls with the same type return
     * separate instances. The type chosen here is later read back through getType when the content
     * view posts its cancel event, so it decides which context that event names.
     */
    public GuiPasswordPanel create(GuiPasswordEvent.EventType type) {
	return new GuiPasswordPanel(
		strRes, uiStyles, eventBus, uiImages, type, restService, requestService,
		restErrorInfoUtilities, passwordFactory
	);
    }

}
