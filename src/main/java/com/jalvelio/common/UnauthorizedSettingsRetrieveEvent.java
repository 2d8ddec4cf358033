package com.jalvelio.common;

/**
 * Posted on the event bus when the platform refused a settings retrieval as unauthorized.
 */
public final class UnauthorizedSettingsRetrieveEvent {

    /**
     * The event carries no data, so one shared instance serves; the constructor is private.
     */
    public static final UnauthorizedSettingsRetrieveEvent INSTANCE = new UnauthorizedSettingsRetrieveEvent();

    private UnauthorizedSettingsRetrieveEvent() {
    }

    @Override
    public String toString() {
        return "UnauthorizedSettingsRetrieveEvent";
    }
}
