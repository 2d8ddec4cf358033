/*
 * Reads two LVM keys once, at construction, from the map supplied by the ProfileSettingsFactory,
 * and exposes them as optionals. A missing key and an unparsable value both end up absent; the
 * unparsable case is also logged as a warning, and no exception escapes for it.
 */
package com.talrotro.volsnaps.lvm.config;

import com.jalvelio.common.ProfileSettingsFactory;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses and provides access the LVM related profiled settings.
 */
public class ProfiledLvmSettings {

    /**
     * Null when the key is missing or its value is neither "true" nor "false".
     */
    private final Boolean lvmEnabled;

    /**
     * Null when the key is missing or its value doesn't parse as an int.
     */
    private final Integer lvmSnapshotSizePercent;

    public ProfiledLvmSettings(ProfileSettingsFactory profileSettingsFactory) {
        final Map<String, String> profiledSettings = profileSettingsFactory.get();

        lvmEnabled = extractLvmEnabled(profiledSettings);
        lvmSnapshotSizePercent = extractLvmGlobalSize(profiledSettings);
    }

    public Optional<Boolean> isLvmEnabled() {
        return Optional.ofNullable(lvmEnabled);
    }

    public OptionalInt getLvmSnapshotSizePercent() {
        return lvmSnapshotSizePercent != null
            ? OptionalInt.of(lvmSnapshotSizePercent)
            : OptionalInt.empty();
    }

    /**
     * Returns a boxed Boolean so that null can signal "not set"; the suppression covers that null
     * return.
     */
    @SuppressFBWarnings("NP_BOOLEAN_RETURN_NULL")
    private static Boolean extractLvmEnabled(Map<String, String> profiledSettings) {
        if (profiledSettings.containsKey("lvm.snapshot.enabled")) {
            final String value = profiledSettings.get("lvm.snapshot.enabled");
            // Matching ignores case, so "TRUE" gives true, while "yes" or "1" fall through to the
            // warning and yield null.
            if (value.equalsIgnoreCase("true")) {
                return true;
            } else if (value.equalsIgnoreCase("false")) {
                return false;
            } else {
                final Logger log = LoggerFactory.getLogger(ProfiledLvmSettings.class);
                log.warn("Ignoring invalid profiled value '{}' for {}", value, "lvm.snapshot.enabled");
            }
        }
        return null;
    }

    private static Integer extractLvmGlobalSize(Map<String, String> profiledSettings) {
        if (profiledSettings.containsKey("lvm.global.snapshot.size")) {
            final String value = profiledSettings.get("lvm.global.snapshot.size");
            try {
                // Integer.valueOf accepts a leading sign, so "-5" parses, but "20%" or " 20"
                // throws and is ignored.
                return Integer.valueOf(value);
            } catch (NumberFormatException ex) {
                final Logger log = LoggerFactory.getLogger(ProfiledLvmSettings.class);
                log.warn("Ignoring invalid profiled value '{}' for {}", value, "lvm.global.snapshot.size");
                return null;
            }
        } else {
            return null;
        }
    }
}
