/*
 * An integer setting for the preferred OIO payload frame size, in bytes. Its 64KB default is one
 * sixteenth of the 1MB maximum frame size default.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;

import org.springframework.stereotype.Component;

@Component
public class OioPreferredFrameSizeSetting extends IntegerSetting {

    public static final String KEY = "backup.payload.connection.oio.preferredFrameSize";
    public static final int MINIMUM = 512; // 0.5KB
    public static final int DEFAULT = 64 * 1024; // 64KB
    public static final int MAXIMUM = 16 * 1024 * 1024; // 16MB

    public OioPreferredFrameSizeSetting() {
        super(KEY, DEFAULT);
    }

}
