/*
 * Holds one editing session over string-valued settings. Reads resolve each key from the profile
 * first, then the session's current map, then the defaults, while setters only write to current.
 * commit diffs current against the snapshot from the last commit, skips profiled and read-only
 * keys, sends the changes in one patch, reports them to telemetry and resets the snapshot. reload
 * refreshes only the profile.
 */
package com.jalvelio.ui.settings;

import com.google.common.collect.Maps;
import com.talrotro.telemetry.TelemetryOperations;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

@SuppressWarnings("UnusedReturnValue")
class UiSettingsTransactionInternal {

    private final Map<String, String> current;
    private final Map<String, String> profile;
    private final ReadOnlySettingsKeystore readOnlySettingsKeystore;
    private final UiSettingsInternal settings;
    private final UiSettingsDefaults defaults;
    private final TelemetryOperations telemetry;
    /**
     * Baseline for commit's diff. It starts as a copy of the initial values, so those count as
     * already committed.
     */
    private final Map<String, String> lastCommit;

    UiSettingsTransactionInternal(Map<String, String> initial,
                                  Map<String, String> profile,
                                  ReadOnlySettingsKeystore readOnlySettingsKeystore,
                                  UiSettingsInternal settings,
                                  UiSettingsDefaults defaults, TelemetryOperations telemetry) {
        // The initial map is kept, not copied, so setters write into the caller's map.
        this.current = initial;
        this.profile = profile;
        this.readOnlySettingsKeystore = readOnlySettingsKeystore;
        this.settings = settings;
        this.defaults = defaults;
        this.telemetry = telemetry;
        this.lastCommit = Maps.newHashMap(this.current);
    }

    /**
     * Example: with profile {k=true} and current {k=false}, getBoolean(k) is true; if neither map
     * holds k, the default string is converted. A key set to null also falls through to the
     * default.
     */
    private <T> T lookup(String key, Function<String, T> converter) {
        String profileValue = profile.get(key);
        if (profileValue != null) {
            return converter.apply(profileValue);
        }
        String value = current.get(key);
        if (value == null) {
            return converter.apply(defaults.getString(key));
        }
        return converter.apply(value);
    }

    public boolean getBoolean(String key) {
        // parseBoolean yields true only for "true", ignoring case, so any other text or a null
        // default reads as false.
        return lookup(key, Boolean::parseBoolean);
    }

    public int getInteger(String key) {
        return lookup(key, Integer::parseInt);
    }

    public String getString(String key) {
        return lookup(key, Function.identity());
    }

    public <T extends Enum<T>> T getEnum(String key, Class<T> klass) {
        return lookup(key, stringValue -> Enum.valueOf(klass, stringValue));
    }

    public void setBoolean(String key, Boolean value) {
        // A null value is stored as a null entry, which reads back as the default but is still
        // sent by commit.
        current.put(key, value == null ? null : Boolean.toString(value));
    }

    public void setInteger(String key, Integer value) {
        current.put(key, value == null ? null : Integer.toString(value));
    }

    public void setString(String key, String value) {
        current.put(key, value);
    }

    public void setEnum(String key, Enum<?> value) {
        current.put(key, value == null ? null : value.name());
    }

    public Map<String, String> getAll() {
        return Maps.newHashMap(current);
    }

    public boolean isProfiled(String key) {
        return profile.containsKey(key);
    }

    /**
     * Replaces the profile contents in place and leaves current and the snapshot untouched, so
     * keys that became profiled are read from the profile and left out of later commits.
     */
    public void reload() {
        Map<String, String> profile = settings.getProfile();
        this.profile.clear();
        this.profile.putAll(profile);
    }

    public void commit() {
        HashMap<String, String> patch = Maps.newHashMap();

        for (Map.Entry<String, String> entry : current.entrySet()) {
            String key = entry.getKey();
            if (profile.containsKey(key)) {
                continue;
            }
            if (readOnlySettingsKeystore.containsKey(key)) {
                continue;
            }

            // A key absent from the snapshot is sent even with a null value; otherwise only a
            // changed value is sent. Example: snapshot {a=1} and current {a=2, b=x} with b
            // profiled gives patch {a=2}.
            if (!lastCommit.containsKey(key)) {
                patch.put(key, entry.getValue());
            } else {
                String oldValue = lastCommit.get(key);
                String newValue = entry.getValue();
                if (!Objects.equals(oldValue, newValue)) {
                    patch.put(key, entry.getValue());
                }
            }
        }

        // Keys in the snapshot but no longer in current are sent as null.
        for (String key : lastCommit.keySet()) {
            if (profile.containsKey(key)) {
                continue;
            }
            if (readOnlySettingsKeystore.containsKey(key)) {
                continue;
            }
            if (!current.containsKey(key)) {
                patch.put(key, null);
            }
        }

        // With nothing changed, there is no store call and no telemetry, and the snapshot stays as
        // it was.
        if (patch.isEmpty()) {
            return;
        }

        // If patch throws, the snapshot is not reset, so the next commit computes the same
        // differences again.
        settings.patch(patch);
        trackTelemetry(patch);

        // The baseline now holds a snapshot of all current values, so later commits compare
        // against those values.
        lastCommit.clear();
        lastCommit.putAll(current);
    }

    /**
     * Sends one event whose "Settings" entry joins key=value pairs with ", " in HashMap order;
     * null values appear as the text null.
     */
    private void trackTelemetry(HashMap<String, String> patch) {
        patch.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .reduce((s1, s2) -> s1 + ", " + s2)
                .ifPresent(settingsValue -> {
                    Map<String, String> metrics = Maps.newHashMap();
                    metrics.put("Settings", settingsValue);
                    telemetry.trackEvent("Settings Transaction", metrics, Collections.emptyMap());
                });
    }

}
