/*
 * Carries the backup type into the restore request. The value comes from the backup info at
 * restore time, so there is nothing to load or save.
 */
package com.jalvelio.ui.restore.setup;

import static com.google.common.base.Preconditions.checkState;

import com.jalvelio.dto.tasks.BackupType;
import com.jalvelio.ui.settings.UiSettings;
import com.google.common.collect.ImmutableMap;

class BackupTypeParameter implements RestoreParameter {

    private final BackupType value;

    BackupTypeParameter(BackupType value) {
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
        // A null type fails here with IllegalStateException when the request is assembled.
        checkState(value != null, "backupType required");
        // The enum itself is put into the map, not its string form.
        params.put("backupType", value);
    }

    @Override
    public void visit(RestoreParameterVisitor visitor) {
        visitor.visit(this);
    }
}
