package com.jalvelio.ui.restore.setup;

interface RestoreSetupUICallback {

    void cancelClicked();

    void restoreClicked();

    void toggleAdvancedOptions();

    /**
     * Called when destination of restore is changed.
     */
    void restoreTargetChanged();

    void browseClicked();

}
