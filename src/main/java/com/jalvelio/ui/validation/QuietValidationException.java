package com.jalvelio.ui.validation;

/**
 * A validation failure that stops the save but shows no dialog, because the page has already told
 * the user (or the user cancelled). The reason is kept for the log.
 */
public class QuietValidationException extends ValidationException {
    private static final long serialVersionUID = 1L;

    public QuietValidationException(String reason) {
        this(reason, null);
    }

    public QuietValidationException(String reason, Throwable cause) {
        // No title and no dialog; the reason becomes the message, so getMessage still returns it
        // for the log.
        super(null, reason, cause, false);
    }
}
