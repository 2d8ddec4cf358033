/*
 * Boolean option sent as "overwrite"; its value is read from and saved to
 * UiRestoreOverwritesFilesSetting.
 */
package com.jalvelio.ui.restore.setup;

import com.jalvelio.ui.settings.UiRestoreOverwritesFilesSetting;

class OverwriteParameter extends BooleanRestoreParameter {

    OverwriteParameter(UiRestoreOverwritesFilesSetting setting) {
        super("overwrite", setting);
    }

    @Override
    public void visit(RestoreParameterVisitor visitor) {
        visitor.visit(this);
    }
}
