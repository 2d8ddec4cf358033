/*
 * String parameter held only in memory: load and save do nothing, and apply adds the value under
 * its name when it is non-empty.
 */
package com.jalvelio.ui.restore.setup;

import com.jalvelio.ui.settings.UiSettings;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

/**
 * A string value given at construction, not backed by a setting.
 */
abstract class StringValueRestoreParameter implements RestoreParameter {

    private final String name;

    private final boolean required;

    private String value;

    StringValueRestoreParameter(String name, boolean required, String value) {
        this.name = name;
        this.required = required;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public void load(UiSettings settings) {
        // ignore, the value is given at construction
    }

    @Override
    public void save(UiSettings settings) {
        // ignore, this is not persisted
    }

    /**
     * Unlike the settings-backed variant, no load is needed first. A required parameter with a
     * null or empty value throws IllegalStateException; an optional one is left out of params.
     */
    @Override
    public void apply(ImmutableMap.Builder<String, Object> params) {
        boolean unspecified = Strings.isNullOrEmpty(value);
        Preconditions.checkState(!required || !unspecified, "%s required", name);
        if (!unspecified) {
            params.put(name, value);
        }
    }

}
