/*
 * Declares the "deduplication.backup" boolean setting as a Spring component, passing the key and a
 * false default to BooleanSetting.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class DeduplicateBackupSetting extends BooleanSetting {
    public static final String KEY = "deduplication.backup";
    public static final boolean DEFAULT = false;

    public DeduplicateBackupSetting() {
        super(KEY, DEFAULT);
    }
}
