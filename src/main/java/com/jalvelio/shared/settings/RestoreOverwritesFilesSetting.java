package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

/**
 * Defines the chosen overwrite mode by the user for newly initiated restores of existing files; if true files will be
 * overwritten during a restore, if false they will be renamed.
 */
@Component
public class RestoreOverwritesFilesSetting extends BooleanSetting {

    public static final String KEY = "restore.overwrites.files";
    /**
     * False means an existing file is renamed rather than overwritten.
     */
    public static final boolean DEFAULT = false;

    public RestoreOverwritesFilesSetting() {
        super(KEY, DEFAULT);
    }

}
