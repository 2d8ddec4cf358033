/*
 * An integer setting for the OIO socket read timeout, in milliseconds. It defaults to 500, and its
 * bounds run from 10 to 300000, which is five minutes.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;

import org.springframework.stereotype.Component;

@Component
public class OioSocketReadTimeoutSetting extends IntegerSetting {

    public static final String KEY = "backup.payload.connection.oio.socketReadTimeoutMs";
    public static final int MINIMUM = 10;
    public static final int DEFAULT = 500;
    public static final int MAXIMUM = 300000;

    public OioSocketReadTimeoutSetting() {
        super(KEY, DEFAULT);
    }

}
