/*
 * Registers the boolean setting "scheduler.active" with Spring. It defaults to false, so a job
 * counts as scheduled only once true is stored.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

/**
 * Defines whether a job has been scheduled.
 */
@Component
public class SchedulerActiveSetting extends BooleanSetting {

    public static final String KEY = "scheduler.active";
    public static final boolean DEFAULT = false;

    public SchedulerActiveSetting() {
        super(KEY, DEFAULT);
    }

}
