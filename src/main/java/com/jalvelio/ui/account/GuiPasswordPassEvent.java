/*
 * Immutable event tagged with a password context type; its package-private constructor limits
 * creation to this package.
 */
package com.jalvelio.ui.account;

public class GuiPasswordPassEvent implements GuiPasswordEvent {
    private final GuiPasswordEvent.EventType type;

    GuiPasswordPassEvent(GuiPasswordEvent.EventType passType)
    {
	this.type = passType;
    }

    @Override
    public GuiPasswordEvent.EventType getType() {
	return type;
    }
}
