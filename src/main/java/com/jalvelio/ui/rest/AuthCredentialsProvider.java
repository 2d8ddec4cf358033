package com.jalvelio.ui.rest;

/**
 * Interface for the provider capable of prompting the user to enter authorisation credentials (i.e. password)
 */
public interface AuthCredentialsProvider {

    /**
     * Prompt for password
     * @param previousPasswordInvalid TRUE if password entered previously has failed validation
     */
    void promptForCredentials(boolean previousPasswordInvalid);

    /**
     * Indicate that credentials have been obtained and prompt can now be closed
     */
    void close();

    /**
     * Register callback
     * @param callback Password entry callback
     */
    void registerAuthCallback(AuthCredentialsCallback callback);
}
