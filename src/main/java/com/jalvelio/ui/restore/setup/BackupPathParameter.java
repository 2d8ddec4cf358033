/*
 * Carries the selected backup's path as a string under "backupPath", passing true to the
 * string-valued base.
 */
package com.jalvelio.ui.restore.setup;

class BackupPathParameter extends StringValueRestoreParameter {

    BackupPathParameter(String value) {
        super("backupPath", true, value);
    }

    @Override
    public void visit(RestoreParameterVisitor visitor) {
        visitor.visit(this);
    }
}
