package com.jalvelio.common;

/**
 * A path text could not be parsed into a tree path; the message names the path.
 */
public class IllegalTreePathFormatException extends IllegalArgumentException {

    private final String path;

    public IllegalTreePathFormatException(final String message, final String path) {
        // The path is added to the message, so the text reads "message: path", and getPath keeps
        // the raw path for handlers.
        super(message + ": " + path);
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
