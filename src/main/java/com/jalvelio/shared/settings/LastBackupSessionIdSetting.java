/*
 * Declares the "last.backup.session.id" string setting as a Spring component, with an empty string
 * as its default.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

@Component
public class LastBackupSessionIdSetting extends StringSetting {

    public static final String KEY = "last.backup.session.id";
    public static final String DEFAULT = "";

    public LastBackupSessionIdSetting() {
        super(KEY, DEFAULT);
    }
}
