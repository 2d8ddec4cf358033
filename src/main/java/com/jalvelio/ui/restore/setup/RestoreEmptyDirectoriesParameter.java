/*
 * Boolean option sent as "restoreEmpty"; through the shared boolean base it is loaded from and
 * saved to UiRestoreEmptyDirectoriesSetting.
 */
package com.jalvelio.ui.restore.setup;

import com.jalvelio.ui.settings.UiRestoreEmptyDirectoriesSetting;

class RestoreEmptyDirectoriesParameter extends BooleanRestoreParameter {

    RestoreEmptyDirectoriesParameter(UiRestoreEmptyDirectoriesSetting setting) {
        super("restoreEmpty", setting);
    }

    @Override
    public void visit(RestoreParameterVisitor visitor) {
        visitor.visit(this);
    }

}
