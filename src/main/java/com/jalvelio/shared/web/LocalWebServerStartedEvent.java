/*
 * Event carrying the address of a local web server once it has started.
 */
package com.jalvelio.shared.web;

public class LocalWebServerStartedEvent {
    private final WebServerAddress address;

    public LocalWebServerStartedEvent(WebServerAddress address) {
        this.address = address;
    }

    public WebServerAddress getAddress() {
        return address;
    }
}
