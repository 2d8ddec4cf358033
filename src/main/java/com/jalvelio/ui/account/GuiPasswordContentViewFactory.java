/*
 * Spring-managed factory that builds a password dialog content view for a given event type and
 * title. Each call creates a fresh panel of that type and passes it the injected event bus.
 */
package com.jalvelio.ui.account;

import com.google.common.eventbus.EventBus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GuiPasswordContentViewFactory {
    private final EventBus eventBus;
    private final GuiPasswordPanelFactory guiPasswordPanelFactory;

    @Autowired
    public GuiPasswordContentViewFactory(
	EventBus eventBus,
	GuiPasswordPanelFactory guiPasswordPanelFactory)
    {
	this.eventBus = eventBus;
	this.guiPasswordPanelFactory = guiPasswordPanelFactory;
    }

    public GuiPasswordContentView create(
	GuiPasswordEvent.EventType type,
	String title)
    {
	return new GuiPasswordContentView(
		guiPasswordPanelFactory.create(type), eventBus, title
	);
    }
}
