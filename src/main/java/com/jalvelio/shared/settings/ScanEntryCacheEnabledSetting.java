package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

/**
 * The scan entry cache uses a local embedded database to reduce the overall memory impact of too many files being
 * scanned at one time. In general, this behavior will (and should) only occur during the first backup scan (i.e., when
 * all data is new). If enabled, a default threshold will be set for caching, unless otherwise indicated by
 * {@link ScanEntryCacheThresholdSetting}.
 */
@Component
public class ScanEntryCacheEnabledSetting extends BooleanSetting {

    public static final String KEY = "scan.entry.cache.enabled";

    public ScanEntryCacheEnabledSetting() {
        // Caching is on by default; the threshold then comes from ScanEntryCacheThresholdSetting.
        super(KEY, true);
    }

}
