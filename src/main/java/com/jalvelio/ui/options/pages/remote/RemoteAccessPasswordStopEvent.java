/*
 * Marker event with no data, posted by the password panel's Cancel button.
 */
package com.jalvelio.ui.options.pages.remote;

public class RemoteAccessPasswordStopEvent {

    /* package */ RemoteAccessPasswordStopEvent() {
    }
}
