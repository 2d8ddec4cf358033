package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;
import com.jalvelio.settings.SettingStore;

import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * Gives read access to the "full.system.backup.enabled" setting, reporting a value only when it is set in the profile.
 */
@Component
public class FullSystemBackupEnabledProfileSetting  {
    public static final String KEY = "full.system.backup.enabled";
    public static final boolean DEFAULT = false;

    /**
     * Wraps rather than extends BooleanSetting, so callers can't read the plain default as if it
     * were configured.
     */
    private final BooleanSetting setting = new BooleanSetting(KEY, DEFAULT);

    public boolean isProfiled(SettingStore store) {
        return setting.isProfiled(store);
    }

    /**
     * Empty when the profile does not set the key; the default of false is never reported as a
     * value.
     */
    public Optional<Boolean> getValue(SettingStore store) {
        if (!setting.isProfiled(store)) {
            return  Optional.empty();
        } else {
            return Optional.of(setting.getValue(store));
        }
    }
}
