/*
 * Contract shared by the password and key change flows. It supplies the dialog texts, a validate
 * step that throws ChangePasswordValidationException with user-facing text, and a way to attach a
 * task progress view.
 */
package com.jalvelio.ui.account;

import com.jalvelio.ui.UiText;
import com.jalvelio.ui.progress.GenericTaskProgressView;

interface ChangePasswordController extends GenericTaskProgressView.ControllerAttacher<ChangePasswordUiModel> {

    UiText getTitle();

    UiText getOldLabel();

    UiText getNewLabel();

    UiText getConfirmLabel();

    UiText getCouldNotChangeError();

    UiText getChangedSuccessMessage();

    void validate(
            final char[] oldPassword,
            final char[] newPassword,
            final char[] confirmPassword
    ) throws ChangePasswordValidationException;
}
