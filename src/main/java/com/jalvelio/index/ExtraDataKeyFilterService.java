/*
 * Reads the extra-data key option from settings once, at construction, and uses it to accept or
 * reject single key names and whole extra maps. With the DEFAULT option every key and every map is
 * accepted and nothing is logged.
 */
package com.jalvelio.index;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.indexio.ExtraDataKeyFilter;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.ExtraDataKeyFilterSetting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link ExtraDataKeyFilter} that rejects the extra data key selected by
 * {@link ExtraDataKeyFilterSetting}.
 */
public class ExtraDataKeyFilterService implements ExtraDataKeyFilter {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExtraDataKeyFilterService.class);

    private final ExtraDataKeyFilterSetting.ExtraDataKeyOption keyFilterOption;

    public ExtraDataKeyFilterService(SettingStore settingStore, StringResource strRes) {
        keyFilterOption = new ExtraDataKeyFilterSetting().getValue(settingStore);

        // The warning is logged once per instance, and only when filtering is active, so the
        // excluded key shows up in the logs.
        if (keyFilterOption != ExtraDataKeyFilterSetting.ExtraDataKeyOption.DEFAULT) {
            LOGGER.warn(strRes.format("filtering.extra.data.key.0.from.backup",
                    keyFilterOption));
        }
    }

    public boolean accept(String keyName) {
        if (keyFilterOption == ExtraDataKeyFilterSetting.ExtraDataKeyOption.DEFAULT) {
            return true;
        } else {
            // Comparison ignores case: for example, an option value of "Foo" rejects the key
            // "foo".
            return !keyFilterOption.getValue().equalsIgnoreCase(keyName);
        }
    }

    @Override
    public boolean accept(ExtraMap extra) {
        if (keyFilterOption == ExtraDataKeyFilterSetting.ExtraDataKeyOption.DEFAULT) {
            return true;
        } else {
            // A null map is accepted; otherwise the map is rejected whenever it contains the
            // filtered key.
            return extra == null || !extra.containsKey(keyFilterOption.getValue());
        }
    }
}
