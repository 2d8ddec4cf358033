package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class DebugSetting extends BooleanSetting {

    public static final String KEY = "jalvelio.log.debug";
    public static final boolean DEFAULT = false;

    /**
     * Registers the "jalvelio.log.debug" flag with a default of false.
     */
    public DebugSetting() {
        super(KEY, DEFAULT);
    }
}
