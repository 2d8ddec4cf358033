/*
 * String parameter whose value loads from and saves to a StringSetting in UiSettings and is added
 * to the restore params when non-empty.
 */
package com.jalvelio.ui.restore.setup;

import com.jalvelio.ui.settings.StringSetting;
import com.jalvelio.ui.settings.UiSettings;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

/**
 * A string value backed by a ui setting.
 */
abstract class StringSettingRestoreParameter implements RestoreParameter {

    private final String name;

    private final boolean required;

    private final StringSetting setting;

    private String value;

    /**
     * Set by load; save and apply throw IllegalStateException until load has run.
     */
    private boolean loaded;

    StringSettingRestoreParameter(String name, boolean required, StringSetting setting) {
        this.name = name;
        this.required = required;
        this.setting = setting;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public void load(UiSettings settings) {
        this.value = setting.getValue(settings);
        loaded = true;
    }

    @Override
    public void save(UiSettings settings) {
        Preconditions.checkState(loaded, "load required");
        setting.setValue(settings, this.value);
    }

    /**
     * Null and empty both count as unspecified. A required parameter left unspecified throws
     * IllegalStateException naming it, and an unspecified value adds nothing. For example, value
     * "a" under name n adds the entry n=a.
     */
    @Override
    public void apply(ImmutableMap.Builder<String, Object> params) {
        Preconditions.checkState(loaded, "load required");
        boolean unspecified = Strings.isNullOrEmpty(value);
        Preconditions.checkState(!required || !unspecified, "%s required", name);
        if (!unspecified) {
            params.put(name, value);
        }
    }

}
