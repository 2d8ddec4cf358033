/*
 * Unchecked exception for a failed rehydration service request, with or without a cause.
 */
package com.talrotro.archiving;

class RehydrationServiceRequestFailedException extends RuntimeException {
    RehydrationServiceRequestFailedException(String message) {
        super(message);
    }

    RehydrationServiceRequestFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
