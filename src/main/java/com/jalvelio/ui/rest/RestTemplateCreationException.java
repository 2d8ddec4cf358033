/*
 * Unchecked exception carrying a message and its underlying cause.
 */
package com.jalvelio.ui.rest;

public class RestTemplateCreationException extends RuntimeException {
    public RestTemplateCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
