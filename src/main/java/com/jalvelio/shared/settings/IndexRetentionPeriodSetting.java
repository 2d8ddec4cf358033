/*
 * Declares the "index.retention.period" integer setting as a Spring component with a default of 7.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;

import org.springframework.stereotype.Component;

@Component
public class IndexRetentionPeriodSetting extends IntegerSetting {

    public static final String KEY = "index.retention.period";
    /**
     * Only KEY and DEFAULT reach the superclass; the bounds 1 and Integer.MAX_VALUE are just
     * public constants.
     */
    public static final int MINIMUM = 1;
    public static final int DEFAULT = 7;
    public static final int MAXIMUM = Integer.MAX_VALUE;

    public IndexRetentionPeriodSetting() {
        super(KEY, DEFAULT);
    }
}
