/*
 * Declares the "index.retention.period.enabled" boolean setting as a Spring component, handing the
 * key and a default of false to BooleanSetting.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class IndexRetentionPeriodEnabledSetting extends BooleanSetting {

    public static final String KEY = "index.retention.period.enabled";
    public static final boolean DEFAULT = false;

    public IndexRetentionPeriodEnabledSetting() {
        super(KEY, DEFAULT);
    }
}
