package com.jalvelio.ui.rest;

/**
 * Callback interface used to report back requested authorisation credentials (i.e. password)
 */
public interface AuthCredentialsCallback {
    /**
     * Called when password has been entered by the user and validated locally
     * @param password Password to be used to build authorisation header
     */
    void onPasswordEntered(char[] password);

    /**
     * Called when the user chose to cancel password entry.
     */
    void onCancel();
}
