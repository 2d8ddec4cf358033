/*
 * Checked exception carrying only a message; only this package can construct it.
 */
package com.jalvelio.backup;

public class InvalidUserKeyException extends Exception {
    InvalidUserKeyException(String message) {
        super(message);
    }
}
