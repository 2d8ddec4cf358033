/*
 * Event carrying the address of a local web server once it has stopped.
 */
package com.jalvelio.shared.web;

public class LocalWebServerStoppedEvent {
    private final WebServerAddress address;

    public LocalWebServerStoppedEvent(WebServerAddress address) {
        this.address = address;
    }

    public WebServerAddress getAddress() {
        return address;
    }
}
