/*
 * Declares the "locale.lang.code" string setting as a Spring component, with an empty string as
 * its default.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

@Component
public class LocaleLangCodeSetting extends StringSetting {

    public static final String KEY = "locale.lang.code";
    public static final String DEFAULT = "";

    public LocaleLangCodeSetting() {
        super(KEY, DEFAULT);
    }
}
