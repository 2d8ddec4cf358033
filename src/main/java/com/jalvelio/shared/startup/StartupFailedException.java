package com.jalvelio.shared.startup;

/**
 * Runtime exception for failed start-ups.
 *
 */
public class StartupFailedException extends RuntimeException {

    /**
     * Message key for displaying the failure; it may be null, since the constructors do not check
     * it.
     */
    private final String key;

    /**
     * No detail message or cause; only the key identifies the failure.
     */
    public StartupFailedException(String key) {
        this.key = key;
    }

    public StartupFailedException(String key, String message) {
        super(message);
        this.key = key;
    }

    public StartupFailedException(String key, String message, Throwable cause) {
        super(message, cause);
        this.key = key;
    }

    public StartupFailedException(String key, Throwable cause) {
        super(cause);
        this.key = key;
    }

    public StartupFailedException(String key, String message, Throwable cause, boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
        this.key = key;
    }

    /**
     * Gets the key for displaying a message relevant to this exception.
     *
     * @return the key of the exception
     */
    public String getKey() {
        return key;
    }

}
