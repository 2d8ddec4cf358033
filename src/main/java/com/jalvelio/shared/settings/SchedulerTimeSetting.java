package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

/**
 * The hours and minutes at which the scheduled jobs should run. It is up to the jobs scheduler to generate this
 * string and determine appropriate execution of scheduled jobs.
 */
@Component
public class SchedulerTimeSetting extends StringSetting {

    public static final String KEY = "scheduler.time";
    /**
     * Empty string means no schedule time has been set; the format is set by the scheduler.
     */
    public static final String DEFAULT = "";

    public SchedulerTimeSetting() {
        super(KEY, DEFAULT);
    }

}
