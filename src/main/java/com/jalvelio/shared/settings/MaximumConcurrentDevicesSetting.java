/*
 * An integer setting under "maximum.concurrent.devices" that defaults to 4; its declared bounds
 * run from 1 up to Integer.MAX_VALUE.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;

import org.springframework.stereotype.Component;

@Component
public class MaximumConcurrentDevicesSetting extends IntegerSetting {

    public static final String KEY = "maximum.concurrent.devices";
    public static final int MINIMUM = 1;
    public static final int DEFAULT = 4;
    public static final int MAXIMUM = Integer.MAX_VALUE;

    public MaximumConcurrentDevicesSetting() {
        super(KEY, DEFAULT);
    }

}
