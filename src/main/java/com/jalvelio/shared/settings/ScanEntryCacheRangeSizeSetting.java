package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;
import com.jalvelio.settings.SettingStore;

import org.springframework.stereotype.Component;

/**
 * If cache is enabled, the scan entries are retrieved in a certain number of increments. This property indicates what
 * the maximum number of entries to be retrieved per range is.
 */
@Component
public class ScanEntryCacheRangeSizeSetting extends IntegerSetting {

    public static final String KEY = "scan.entry.cache.range.size";
    /**
     * Lower bound applied when the value is read.
     */
    public static final int MINIMUM = 1;
    public static final int DEFAULT = 10000;

    public ScanEntryCacheRangeSizeSetting() {
        super(KEY, DEFAULT);
    }

    @Override
    public int getValue(SettingStore store) {
        // Stored values of zero or below are read as 1, so a range always holds at least one
        // entry; 0 gives 1, 500 stays 500.
        return Math.max(MINIMUM, super.getValue(store));
    }

}
