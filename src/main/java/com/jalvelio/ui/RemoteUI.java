package com.jalvelio.ui;

/**
 * Determines if the UI is a remote client to the server or a local user interface.
 */
public class RemoteUI {
    /**
     * Read once at class load from a system property; false unless the property is "true",
     * ignoring case.
     */
    private final static boolean  remoteUI = Boolean.getBoolean("com.talrotro.remoteui");
    private RemoteUI() {
    }
    public static boolean isRemoteUI() {
        return remoteUI;
    }
}
