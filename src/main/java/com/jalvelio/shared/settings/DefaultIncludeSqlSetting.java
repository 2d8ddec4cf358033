/*
 * Declares the "default.include.sql" boolean setting as a Spring component, passing the key and a
 * false default to BooleanSetting.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class DefaultIncludeSqlSetting extends BooleanSetting {

    public static final String KEY = "default.include.sql";
    public static final boolean DEFAULT = false;

    public DefaultIncludeSqlSetting() {
        super(KEY, DEFAULT);
    }
}
