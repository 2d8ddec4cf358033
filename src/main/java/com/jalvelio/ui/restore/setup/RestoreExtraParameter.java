/*
 * Boolean option sent as "restoreExtra"; its value is read from and saved back to
 * UiRestoreFilePermissionsSetting.
 */
package com.jalvelio.ui.restore.setup;

import com.jalvelio.ui.settings.UiRestoreFilePermissionsSetting;

class RestoreExtraParameter extends BooleanRestoreParameter {

    RestoreExtraParameter(UiRestoreFilePermissionsSetting setting) {
        super("restoreExtra", setting);
    }

    @Override
    public void visit(RestoreParameterVisitor visitor) {
        visitor.visit(this);
    }

}
