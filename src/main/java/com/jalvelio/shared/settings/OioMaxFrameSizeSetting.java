/*
 * An integer setting for the largest OIO payload connection frame, in bytes. It defaults to 1MB,
 * and its declared bounds run from 512 bytes to 16MB.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;

import org.springframework.stereotype.Component;

@Component
public class OioMaxFrameSizeSetting extends IntegerSetting {

    public static final String KEY = "backup.payload.connection.oio.maxFrameSize";
    public static final int MINIMUM = 512; // 0.5KB
    public static final int DEFAULT = 1024 * 1024; // 1MB
    public static final int MAXIMUM = 16 * 1024 * 1024; // 16MB

    public OioMaxFrameSizeSetting() {
        super(KEY, DEFAULT);
    }

}
