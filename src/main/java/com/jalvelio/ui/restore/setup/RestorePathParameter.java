/*
 * Restore destination path sent as "restorePath". It is backed by RestoreDefaultPathSetting
 * through the string-setting base, with true passed as its flag.
 */
package com.jalvelio.ui.restore.setup;

import com.jalvelio.ui.settings.RestoreDefaultPathSetting;

class RestorePathParameter extends StringSettingRestoreParameter {

    RestorePathParameter(RestoreDefaultPathSetting setting) {
        super("restorePath", true, setting);
    }

    @Override
    public void visit(RestoreParameterVisitor visitor) {
        visitor.visit(this);
    }
}
