package com.jalvelio.ui.main;

/**
 * Entry point of the backup client UI: builds the UI through {@link UiMain#create(String[])} and
 * starts it when every startup step succeeded.
 */
public final class UiLauncher {

    private UiLauncher() {
    }

    public static void main(String[] args) {
        // Startup failures were already reported inside create, so an empty result just ends main.
        UiMain.create(args).ifPresent(UiMain::start);
    }
}
