/*
 * Turns the launcher's command-line arguments into a small value object holding the backup-now
 * switch, an optional start page and an optional service address, and switches on the UI developer
 * mode flag along the way.
 */
package com.jalvelio.ui.app;

import com.jalvelio.shared.flags.BetaFeatureFlag;

import java.util.List;
import java.util.Optional;

public class UiAppArguments {

    private static final String SERVICE_URL = "--service-url=";

    private boolean backupNow;
    private Optional<String> startPage = Optional.empty();

    private Optional<String> serviceUrl = Optional.empty();

    public boolean isBackupNow() {
        return backupNow;
    }

    public void setBackupNow(boolean backupNow) {
        this.backupNow = backupNow;
    }

    public Optional<String> getStartPage() {
        return startPage;
    }

    private void setStartPage(Optional<String> page) {
        this.startPage = page;
    }

    /**
     * Removes "-beta" and "-backupnow" from the given list, so the caller must pass a modifiable
     * list and sees it shortened afterwards; only the first occurrence of each is removed.
     */
    public static UiAppArguments parse(List<String> args) {
        if (args.remove("-beta") || BetaFeatureFlag.UI_DEVELOPER_MODE.isEnabled()) {
            BetaFeatureFlag.UI_DEVELOPER_MODE.setEnabled(true);
        }
        UiAppArguments arguments = new UiAppArguments();

        // check if there are other arguments
        if (args.size() > 0 && args.remove("-backupnow")) {
            arguments.setBackupNow(true);
        }

        for (String arg : args) {
            if (arg.startsWith(SERVICE_URL)) {
                arguments.setServiceUrl(arg.substring(SERVICE_URL.length()));
            }

            if (arg.startsWith("-show")) {
                // Example: "-show History " becomes "history"; if several -show or --service-url
                // arguments appear, the last one wins because each match overwrites the previous
                // value.
                arguments.setStartPage(Optional.of(arg.substring("-show".length()).trim().toLowerCase()));
            }
        }

        return arguments;
    }

    public Optional<String> getServiceUrl() {
        return serviceUrl;
    }

    private void setServiceUrl(String serviceUrl) {
        this.serviceUrl = Optional.ofNullable(serviceUrl);
    }
}
