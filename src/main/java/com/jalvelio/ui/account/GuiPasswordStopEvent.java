/*
 * Immutable event tagged with a context type; content views dispose their dialog when that type is
 * OPTIONS or STARTUP.
 */
package com.jalvelio.ui.account;

public class GuiPasswordStopEvent implements GuiPasswordEvent {
    private final GuiPasswordEvent.EventType type;

    public GuiPasswordStopEvent(GuiPasswordEvent.EventType stopType)
    {
	this.type = stopType;
    }

    @Override
    public GuiPasswordEvent.EventType getType() {
	return type;
    }
}
