package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;
import com.jalvelio.settings.SettingStore;

import org.springframework.stereotype.Component;

/**
 * When cache is enabled for a scan, this indicates the minimum entries (files) that represent a new device for which a
 * cache list will be built and stored.
 */
@Component
public class ScanEntryCacheThresholdSetting extends IntegerSetting {

    public static final String KEY = "scan.entry.cache.threshold";
    /**
     * Lower bound applied when the value is read.
     */
    public static final int MINIMUM = 1;
    public static final int DEFAULT = 100000;

    public ScanEntryCacheThresholdSetting() {
        super(KEY, DEFAULT);
    }

    @Override
    public int getValue(SettingStore store) {
        // Zero or negative stored values are read as 1; the default threshold is 100000 entries.
        return Math.max(MINIMUM, super.getValue(store));
    }

}
