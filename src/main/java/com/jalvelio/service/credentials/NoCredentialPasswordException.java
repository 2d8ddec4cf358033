/*
 * Unchecked exception thrown when new credentials lack a password and none can be reused.
 */
package com.jalvelio.service.credentials;

public class NoCredentialPasswordException extends RuntimeException {

    public NoCredentialPasswordException(String message) {
        super(message);
    }
}
