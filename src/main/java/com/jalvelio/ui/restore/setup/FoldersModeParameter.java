/*
 * Holds the folders-mode choice for a restore and is backed by its UI setting. load fills the
 * value from settings, setValue changes it, save writes it back, and apply adds it to the request
 * under "foldersMode".
 */
package com.jalvelio.ui.restore.setup;

import static com.google.common.base.Preconditions.checkState;

import com.jalvelio.ui.settings.RestoreFoldersMode;
import com.jalvelio.ui.settings.UiRestoreFoldersModeSetting;
import com.jalvelio.ui.settings.UiSettings;
import com.google.common.collect.ImmutableMap;

class FoldersModeParameter implements RestoreParameter {

    private final String name;
    private final UiRestoreFoldersModeSetting setting;
    /**
     * Null until load or setValue runs; save and apply reject a null value with
     * IllegalStateException.
     */
    private RestoreFoldersMode value;

    FoldersModeParameter(UiRestoreFoldersModeSetting setting) {
        this.name = "foldersMode";
        this.setting = setting;
    }

    RestoreFoldersMode getValue() {
        return value;
    }

    void setValue(RestoreFoldersMode value) {
        this.value = value;
    }

    @Override
    public void load(UiSettings settings) {
        value = setting.getValue(settings);
    }

    @Override
    public void save(UiSettings settings) {
        checkState(value != null, "load required");
        setting.setValue(settings, value);
    }

    @Override
    public void apply(ImmutableMap.Builder<String, Object> params) {
        checkState(value != null, "load required");
        // The enum value is put into the map as it is, not converted to a string.
        params.put(name, value);
    }

    @Override
    public void visit(RestoreParameterVisitor visitor) {
        visitor.visit(this);
    }

}
