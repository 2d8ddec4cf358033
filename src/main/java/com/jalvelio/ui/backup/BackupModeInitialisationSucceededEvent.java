/*
 * A data-free marker for a successful backup-mode initialisation, constructible only within this
 * package.
 */
package com.jalvelio.ui.backup;

public class BackupModeInitialisationSucceededEvent {

    BackupModeInitialisationSucceededEvent() {
        // Nothing to do
    }
}
