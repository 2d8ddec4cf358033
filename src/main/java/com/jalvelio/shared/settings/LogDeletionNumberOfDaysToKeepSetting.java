/*
 * Declares the "log.deleteold.days" integer setting as a Spring component with a default of 30.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;

import org.springframework.stereotype.Component;

@Component
public class LogDeletionNumberOfDaysToKeepSetting extends IntegerSetting {

    public static final String KEY = "log.deleteold.days";
    /**
     * Only KEY and DEFAULT reach the superclass; the bounds 1 and 3640 are just public constants.
     */
    public static final int MINIMUM = 1;
    public static final int DEFAULT = 30;
    public static final int MAXIMUM = 3640;

    public LogDeletionNumberOfDaysToKeepSetting() {
        super(KEY, DEFAULT);
    }
}
