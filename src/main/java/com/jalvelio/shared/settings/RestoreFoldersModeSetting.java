package com.jalvelio.shared.settings;

import com.jalvelio.settings.EnumSetting;
import com.jalvelio.shared.restore.RestoreFoldersMode;

import org.springframework.stereotype.Component;

/**
 * Defines the folder mode chosen by the user by default for newly initiated restores.
 */
@Component
public class RestoreFoldersModeSetting extends EnumSetting<RestoreFoldersMode> {

    public static final String KEY = "restore.folders.mode";
    /**
     * FULL is the starting folder mode for new restores when the user has not chosen one.
     */
    public static final RestoreFoldersMode DEFAULT = RestoreFoldersMode.FULL;

    public RestoreFoldersModeSetting() {
        // The enum class is passed so stored text can be mapped back to a constant.
        super(KEY, DEFAULT, RestoreFoldersMode.class);
    }

}
