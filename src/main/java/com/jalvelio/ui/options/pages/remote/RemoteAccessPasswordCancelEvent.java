/*
 * Marker event with no data; RemoteAccessPage restores its previous access-type radio when one is
 * posted.
 */
package com.jalvelio.ui.options.pages.remote;

public class RemoteAccessPasswordCancelEvent {

    /* package */ RemoteAccessPasswordCancelEvent() {
    }
}
