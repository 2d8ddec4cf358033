/*
 * Carries the entered password from the password panel to bus subscribers; the panel posts it only
 * after validation succeeds.
 */
package com.jalvelio.ui.options.pages.remote;

public class RemoteAccessPasswordOkEvent {
    private final String password;

    /* package */ RemoteAccessPasswordOkEvent(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }
}
