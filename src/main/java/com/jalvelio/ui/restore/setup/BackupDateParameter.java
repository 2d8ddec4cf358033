/*
 * Carries the chosen backup's timestamp into the restore request. It is built fresh for each
 * restore and has no stored setting, so load and save do nothing and only apply adds anything.
 */
package com.jalvelio.ui.restore.setup;

import static com.google.common.base.Preconditions.checkState;

import com.jalvelio.ui.settings.UiSettings;
import com.google.common.collect.ImmutableMap;

import java.time.Instant;

class BackupDateParameter implements RestoreParameter {

    public static final String KEY = "backupDate";
    private final Instant value;

    BackupDateParameter(Instant value) {
        this.value = value;
    }

    @Override
    public void load(UiSettings settings) {
        // nothing
    }

    @Override
    public void save(UiSettings settings) {
        // nothing
    }

    @Override
    public void apply(ImmutableMap.Builder<String, Object> params) {
        // A null date is accepted by the constructor and fails only here, with
        // IllegalStateException, when the request map is built.
        checkState(value != null, "backupDate required");
        // The Instant goes in as its ISO-8601 string form rather than as an Instant object.
        params.put(KEY, value.toString());
    }

    @Override
    public void visit(RestoreParameterVisitor visitor) {
        visitor.visit(this);
    }
}
