/*
 * Declares the "enable.capita.db.check" boolean setting as a Spring component, passing the key and
 * a true default to BooleanSetting.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class EnableCapitaDbCheckSetting extends BooleanSetting {

    public static final String KEY = "enable.capita.db.check";
    public static final boolean DEFAULT = true;

    public EnableCapitaDbCheckSetting() {
        super(KEY, DEFAULT);
    }
}
