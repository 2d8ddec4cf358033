/*
 * Unchecked failure for installing, verifying or status-checking the rehydration service, with an
 * optional cause.
 */
package com.talrotro.archiving;

public class RehydrationServiceInstallationFailedException extends RuntimeException {
    RehydrationServiceInstallationFailedException(String message) {
        super(message);
    }

    RehydrationServiceInstallationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
