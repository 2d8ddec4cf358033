/*
 * Common contract for password events, each tagged with the dialog context it concerns.
 */
package com.jalvelio.ui.account;

public interface GuiPasswordEvent {
    public enum EventType {
	STARTUP,
	OPTIONS,
	RESTORE
    }

    EventType getType();
}
