/*
 * Unchecked exception that wraps HTTP errors or carries a message for throttle requests.
 */
package com.jalvelio.ui.progress.throttle;

public class ThrottleUiException extends RuntimeException {
    public ThrottleUiException(Throwable e) {
        super(e);
    }

    public ThrottleUiException(String s) {
        super(s);
    }
}
