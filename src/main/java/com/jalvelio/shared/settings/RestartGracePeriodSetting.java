package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;

import org.springframework.stereotype.Component;

/**
 * Defines the minimum time that the client UI must be running before it is able to be restarted due to an automatic
 * update (in milliseconds). If set to `0`, there is no grace period.
 */
@Component
public class RestartGracePeriodSetting extends IntegerSetting {

    public static final String KEY = "restart.grace.period";
    public static final int MINIMUM = 0;
    /**
     * Zero allows a restart right away after an update.
     */
    public static final int DEFAULT = 0;
    /**
     * 10 * 60 * 1000 = 600000 ms; declared only, not enforced by the constructor.
     */
    public static final int MAXIMUM = 10 * 60 * 1000; // 10 minutes

    public RestartGracePeriodSetting() {
        super(KEY, DEFAULT);
    }

}
