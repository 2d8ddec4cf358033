/*
 * Base for on/off options that mirror one BooleanSetting. load copies the setting into the field,
 * the view may change it with setEnabled, save writes it back, and apply puts it into the request
 * map under the given name.
 */
package com.jalvelio.ui.restore.setup;

import static com.google.common.base.Preconditions.checkState;

import com.jalvelio.ui.settings.BooleanSetting;
import com.jalvelio.ui.settings.UiSettings;
import com.google.common.collect.ImmutableMap;

abstract class BooleanRestoreParameter implements RestoreParameter {

    private final String name;
    private final BooleanSetting setting;
    /**
     * Boxed so that null can mean "not yet loaded"; save and apply check for it.
     */
    private Boolean enabled;

    BooleanRestoreParameter(String name, BooleanSetting setting) {
        this.name = name;
        this.setting = setting;
    }

    /**
     * Unboxing a null throws NullPointerException, so load or setEnabled must run before this.
     */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void load(UiSettings settings) {
        enabled = setting.getValue(settings);
    }

    @Override
    public void save(UiSettings settings) {
        checkState(enabled != null, "load required");
        setting.setValue(settings, enabled);
    }

    @Override
    public void apply(ImmutableMap.Builder<String, Object> params) {
        checkState(enabled != null, "load required");
        params.put(name, enabled);
    }
}
