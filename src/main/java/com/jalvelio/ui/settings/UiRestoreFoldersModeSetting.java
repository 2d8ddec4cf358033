/*
 * Stores a RestoreFoldersMode by its enum name under one key. In a transaction, reading an unknown
 * name throws IllegalArgumentException from Enum.valueOf.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

@Component
public class UiRestoreFoldersModeSetting {

    private static final String KEY = "restore.folders.mode";

    public RestoreFoldersMode getValue(UiSettings settings) {
        return settings.getEnum(KEY, RestoreFoldersMode.class);
    }

    public void setValue(UiSettings settings, RestoreFoldersMode value) {
        settings.setEnum(KEY, value);
    }

}
