package com.jalvelio.ui.wizard.account;

public interface AccountConnectionSettingsModel {
    /**
     * True when connecting to an existing account rather than creating a new one.
     */
    boolean isReconnect();

    /**
     * Whether the backed up workspace settings should be restored.
     */
    boolean isRestoreWorkspace();
}
