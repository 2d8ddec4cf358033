/*
 * Unchecked exception that ends rehydration; toString returns only the message, without the class
 * name.
 */
package com.jalvelio.service.stubs;

class RehydrationAbortedException extends RuntimeException {

    RehydrationAbortedException(String message) {
        super(message);
    }

    @Override
    public String toString() {
        return getMessage();
    }
}
