/*
 * Declares the "insight.ui.hidden.options" string setting as a Spring component, with an empty
 * string as its default.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

@Component
public class InsightUIHiddenOptionsSetting extends StringSetting {

    public static final String KEY = "insight.ui.hidden.options";
    public static final String DEFAULT = "";

    public InsightUIHiddenOptionsSetting() {
        super(KEY, DEFAULT);
    }
}
