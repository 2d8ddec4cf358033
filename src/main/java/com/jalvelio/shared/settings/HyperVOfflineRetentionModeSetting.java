/*
 * Declares the "hyperv.offline.retention.mode" setting as an EnumSetting over the nested Mode
 * enum, with DEFAULT as its default value.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.EnumSetting;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HyperVOfflineRetentionModeSetting extends EnumSetting<HyperVOfflineRetentionModeSetting.Mode> {

    public static final String KEY = "hyperv.offline.retention.mode";

    @Autowired
    public HyperVOfflineRetentionModeSetting() {
        super(KEY, Mode.DEFAULT, Mode.class);
    }

    /**
     * The three constants are the only values this setting can hold.
     */
    public enum Mode {
        DEFAULT, RETAIN, REMOVE
    }
}
