package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

/**
 * Defines whether the user should be prompted to verify files after a restore. Restore jobs will prompt the user if
 * true and restore silently if false.
 */
@Component
public class RestoreVerifyFilesSetting extends BooleanSetting {

    public static final String KEY = "restore.verify.files";
    /**
     * False means restores finish without asking the user to verify files.
     */
    public static final boolean DEFAULT = false;

    public RestoreVerifyFilesSetting() {
        super(KEY, DEFAULT);
    }

}
