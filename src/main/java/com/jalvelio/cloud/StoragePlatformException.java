package com.jalvelio.cloud;

/**
 * An error the storage platform reported: the HTTP status of the response and the platform's
 * error code (see {@link StoragePlatformError}) travel with the message.
 */
public class StoragePlatformException extends Exception {

    private final int status;
    /**
     * The platform's own error code, kept apart from the HTTP status so callers can branch on
     * either.
     */
    private final int code;

    public StoragePlatformException(int status, int code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    /**
     * @return the HTTP status code of the response that carried the error.
     */
    public int getStatus() {
        return status;
    }

    /**
     * @return the platform error code, {@link StoragePlatformError#Unknown} when none was sent.
     */
    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        // Uses the runtime class name, for example "...SlaveAccountServerException [status=409,
        // code=7]: text" for a subclass.
        return getClass().getName() + " [status=" + status + ", code=" + code + "]: " + getLocalizedMessage();
    }
}
