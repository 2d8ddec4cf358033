package com.jalvelio.service.authentication;

/**
 * Custom exception for invalid credentials.
 *
 *
 */
public class InvalidCredentialsException extends Exception {

    /**
     * The message is the localised text passed in by the caller.
     */
    public InvalidCredentialsException(String msg) {
        super(msg);
    }
}
