/*
 * Event carrying a cancellation type, fixed at construction and returned unchanged by `getType`.
 */
package com.jalvelio.ui.account;

public class GuiPasswordCancelEvent implements GuiPasswordEvent {

    private final GuiPasswordEvent.EventType type;

    GuiPasswordCancelEvent(GuiPasswordEvent.EventType cancelType) {
        this.type = cancelType;
    }

    @Override
    public GuiPasswordEvent.EventType getType() {
        return type;
    }

}
