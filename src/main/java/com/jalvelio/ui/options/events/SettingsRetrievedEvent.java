package com.jalvelio.ui.options.events;

/**
 * Posted on the UI event bus after the account's settings were fetched again from the server, so
 * views showing settings reload them. It carries no data.
 */
public class SettingsRetrievedEvent {

    @Override
    public String toString() {
        // Fixed text, since the event holds no fields to show.
        return "SettingsRetrievedEvent";
    }
}
