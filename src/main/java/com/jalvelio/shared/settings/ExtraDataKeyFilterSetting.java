/*
 * Declares the "extra.data.key.filter" setting as an EnumSetting over ExtraDataKeyOption,
 * defaulting to the DEFAULT constant.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.EnumSetting;

import org.springframework.stereotype.Component;

@Component
public class ExtraDataKeyFilterSetting extends EnumSetting<ExtraDataKeyFilterSetting.ExtraDataKeyOption> {
    public static final String KEY = "extra.data.key.filter";

    public enum ExtraDataKeyOption {
        /**
         * Each constant carries a string returned by getValue rather than its enum name: DEFAULT
         * yields an empty string, WIN32_SECURITY_DESCRIPTOR yields its own name.
         */
        DEFAULT(""),
        WIN32_SECURITY_DESCRIPTOR("WIN32_SECURITY_DESCRIPTOR");

        private final String value;

        ExtraDataKeyOption(String value) {
            this.value = value;
        }

        public String getValue() { return value; }
    }

    public ExtraDataKeyFilterSetting() {
        super(KEY, ExtraDataKeyOption.DEFAULT, ExtraDataKeyOption.class);
    }
}
