/*
 * Top-level restore parameter that picks between the original-location and alternate-location
 * choices. load reads a boolean setting to decide which choice is selected and then loads both.
 * The selection can be switched with setSelected. save stores which choice is selected and saves
 * only that branch, and apply adds only that branch's entries. load must run before save, apply or
 * isOriginalLocationSelected.
 */
package com.jalvelio.ui.restore.setup;

import static com.google.common.base.Preconditions.checkState;

import com.jalvelio.ui.settings.UiRestoreOriginalLocationSetting;
import com.jalvelio.ui.settings.UiSettings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;

class LocationParameter implements RestoreParameter {

    private final UiRestoreOriginalLocationSetting originalLocationSetting;
    private final AlternateLocationParameter alternateLocationParameter;
    private final OriginalLocationParameter originalLocationParameter;
    /**
     * Set by load or setSelected; null before the first load.
     */
    private LocationChoiceParameter selected;

    LocationParameter(
            UiRestoreOriginalLocationSetting originalLocationSetting,
            AlternateLocationParameter alternateLocationParameter,
            OriginalLocationParameter originalLocationParameter) {
        this.originalLocationSetting = originalLocationSetting;
        this.alternateLocationParameter = alternateLocationParameter;
        this.originalLocationParameter = originalLocationParameter;
    }

    AlternateLocationParameter getAlternateLocationParameter() {
        return alternateLocationParameter;
    }

    OriginalLocationParameter getOriginalLocationParameter() {
        return originalLocationParameter;
    }

    /**
     * Returns a new mutable list on each call, with the original choice first and then the
     * alternate.
     */
    List<LocationChoiceParameter> getChoices() {
        List<LocationChoiceParameter> locations = Lists.newArrayList();
        locations.add(originalLocationParameter);
        locations.add(alternateLocationParameter);
        return locations;
    }

    public LocationChoiceParameter getSelected() {
        return selected;
    }

    public void setSelected(LocationChoiceParameter parameter) {
        this.selected = parameter;
    }

    /**
     * Compares by identity, so only the exact instance held in originalLocationParameter counts as
     * original.
     */
    boolean isOriginalLocationSelected() {
        checkState(selected != null, "load required");
        return selected == originalLocationParameter;
    }

    @Override
    public void load(UiSettings settings) {
        // A true value selects the original location and false selects the alternate.
        boolean originalLocationSettingValue = originalLocationSetting.getValue(settings);
        if (originalLocationSettingValue) {
            selected = originalLocationParameter;
        } else {
            selected = alternateLocationParameter;
        }
        // Both branches are loaded whatever the selection, so either one holds values if the
        // selection changes. Options shared by both lists are loaded twice from the same settings.
        originalLocationParameter.load(settings);
        alternateLocationParameter.load(settings);
    }

    @Override
    public void save(UiSettings settings) {
        checkState(selected != null, "load required");
        // Records the current choice so the next load starts with the same selection.
        originalLocationSetting.setValue(settings, isOriginalLocationSelected());
        // Only the selected branch is saved. Values that exist only in the other branch, such as
        // the alternate's restore path when original is chosen, are not written back.
        selected.save(settings);
    }

    @Override
    public void apply(ImmutableMap.Builder<String, Object> params) {
        // Requires load or setSelected first; only the selected branch's location name and options
        // reach the map.
        selected.apply(params);
    }

    @Override
    public void visit(RestoreParameterVisitor visitor) {
        visitor.visit(this);
    }
}
