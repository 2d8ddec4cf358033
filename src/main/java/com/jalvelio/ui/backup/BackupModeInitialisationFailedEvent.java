/*
 * Carries the error from a failed backup-mode initialisation; only this package can construct one.
 */
package com.jalvelio.ui.backup;

public class BackupModeInitialisationFailedEvent {

    private final Throwable throwable;

    BackupModeInitialisationFailedEvent(final Throwable throwable) {
        this.throwable = throwable;
    }

    public Throwable getThrowable() {
        return throwable;
    }

}
