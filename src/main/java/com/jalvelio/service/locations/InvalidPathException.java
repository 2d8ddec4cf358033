package com.jalvelio.service.locations;

/**
 * A location path that cannot be used: not valid for this system, or not accessible. Carries a
 * localised title and message for the user.
 */
public class InvalidPathException extends Exception {

    private final String title;

    public InvalidPathException(String title, String message) {
        super(message);
        // Kept apart from the message so the user sees both. It is stored as given, null included.
        this.title = title;
    }

    public InvalidPathException(String title, String message, Throwable cause) {
        super(message, cause);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
