/*
 * Spring-registered boolean setting stored under unsupported.cloud.file.on.disk.check, which is
 * false unless configured.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class UnsupportedCloudFileOnDiskCheckSetting extends BooleanSetting {

    private final static String KEY = "unsupported.cloud.file.on.disk.check";
    private final static boolean DEFAULT = false;

    public UnsupportedCloudFileOnDiskCheckSetting() {
        super(KEY, DEFAULT);
    }
}
