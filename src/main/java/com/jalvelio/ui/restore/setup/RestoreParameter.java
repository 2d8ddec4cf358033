/*
 * Contract for each restore option: load from and save to the UI settings, add entries to the
 * request map, and accept a visitor.
 */
package com.jalvelio.ui.restore.setup;

import com.jalvelio.ui.settings.UiSettings;
import com.google.common.collect.ImmutableMap;

interface RestoreParameter {
    void load(UiSettings settings);

    void save(UiSettings settings);

    void apply(ImmutableMap.Builder<String, Object> params);

    void visit(RestoreParameterVisitor visitor);
}
