/*
 * Declares the "default.include.exchange" boolean setting as a Spring component, handing the key
 * and a default of false to BooleanSetting.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class DefaultIncludeExchangeSetting extends BooleanSetting {

    public static final String KEY = "default.include.exchange";
    public static final boolean DEFAULT = false;

    public DefaultIncludeExchangeSetting() {
        super(KEY, DEFAULT);
    }
}
