/*
 * Checked IOException subtype for checker failures; both constructors just forward the message and
 * optional cause.
 */
package com.talrotro.exchange.check;

import java.io.IOException;

public class ExchangeCheckerException extends IOException {
    public ExchangeCheckerException(String message) {
        super(message);
    }

    public ExchangeCheckerException(String message, Throwable cause) {
        super(message, cause);
    }
}
