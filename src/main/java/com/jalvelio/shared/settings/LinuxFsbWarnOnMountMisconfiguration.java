/*
 * Declares the "linux.fsb.warn.on.mount.misconfiguration" boolean setting as a Spring component,
 * handing the key and a default of true to BooleanSetting.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class LinuxFsbWarnOnMountMisconfiguration extends BooleanSetting {

    public static final String KEY = "linux.fsb.warn.on.mount.misconfiguration";
    public static final boolean DEFAULT = true;

    public LinuxFsbWarnOnMountMisconfiguration() {
        super(KEY, DEFAULT);
    }
}
