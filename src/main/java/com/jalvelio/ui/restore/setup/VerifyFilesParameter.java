/*
 * Passes the name "verify" and the verify-files setting to BooleanRestoreParameter; visit
 * dispatches to the visitor's VerifyFilesParameter overload.
 */
package com.jalvelio.ui.restore.setup;

import com.jalvelio.ui.settings.UiRestoreVerifyFilesSetting;

/**
 * Transfer layer for verify files.
 */
class VerifyFilesParameter extends BooleanRestoreParameter {


    VerifyFilesParameter(UiRestoreVerifyFilesSetting setting) {
        super("verify", setting);
    }

    @Override
    public void visit(RestoreParameterVisitor visitor) {
        visitor.visit(this);
    }

}
