/*
 * Declares the "discovery.schedule.time" string setting as a Spring component with an empty-string
 * default; no format for the value is checked here.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

@Component
public class DiscoveryScanScheduleTimeSetting extends StringSetting {

    public static final String KEY = "discovery.schedule.time";
    public static final String DEFAULT = "";

    public DiscoveryScanScheduleTimeSetting() {
        super(KEY, DEFAULT);
    }
}
