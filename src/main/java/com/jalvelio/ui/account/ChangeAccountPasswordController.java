/*
 * Supplies the change-account-password variant of ChangePasswordController, pairing password texts
 * and validation with a remote task. The constructor registers a TaskStarter with the generic
 * progress-page controller under this task name. attach passes any progress view to that
 * controller, which calls startTask to post the old and new passwords to the password-change
 * endpoint. Unlike the key variant, the progress controller's success type is TaskSuccessResult,
 * and the length limits are wider.
 */
package com.jalvelio.ui.account;

import com.jalvelio.dto.account.ChangePasswordDto;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.dto.tasks.TaskSuccessResult;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.progress.DefaultGenericTaskProgressViewControllerCreator;
import com.jalvelio.ui.progress.GenericTaskProgressView;
import com.jalvelio.ui.progress.GenericTaskProgressViewController;
import com.jalvelio.ui.progress.RemoteTaskStarter;
import com.google.common.base.Preconditions;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
class ChangeAccountPasswordController implements ChangePasswordController {

    private static final String registeredTaskName = "ChangeAccountPasswordTask";
    private final RestService restService;
    private final GenericTaskProgressViewController<TaskStatusValue, TaskSuccessResult, ChangePasswordUiModel> taskProgressPageController;

    @Autowired
    ChangeAccountPasswordController(RestService restService, DefaultGenericTaskProgressViewControllerCreator progressPageControllerCreator) {
        this.restService = restService;
        this.taskProgressPageController = progressPageControllerCreator.createPageController(registeredTaskName, new TaskStarter());
    }

    private class TaskStarter implements RemoteTaskStarter<ChangePasswordUiModel> {

        @Override
        public String startTask(ChangePasswordUiModel uiModel) {
            // The old and new passwords are copied into Strings for the DTO, and the body of the
            // POST response is what the progress controller receives back.
            final ChangePasswordDto dto = new ChangePasswordDto(new String(uiModel.getOldPassword()),new String(uiModel.getNewPassword()));
            ResponseEntity<String> responseEntity = restService.postForEntity("account/password-change", dto, String.class);
            return responseEntity.getBody();
        }

        @Override
        public String getTaskDisplayName() {
            return "Change Account Password";
        }
    }

    @Override
    public UiText getTitle() {
        return UiText.resource("ui.change.password");
    }

    @Override
    public UiText getOldLabel() {
        return UiText.resource("ui.old.password");
    }

    @Override
    public UiText getNewLabel() {
        return UiText.resource("ui.new.password");
    }

    @Override
    public UiText getConfirmLabel() {
        return UiText.resource("ui.confirm.new.password");
    }

    @Override
    public UiText getCouldNotChangeError() {
        return UiText.resource("ui.could.not.change.account.password.see.log");
    }

    @Override
    public UiText getChangedSuccessMessage() {
        return UiText.resource("ui.account.password.changed.successful");
    }

    @Override
    public void validate(final char[] oldPassword, final char[] newPassword, final char[] confirmPassword) throws ChangePasswordValidationException {
        // An empty old password is not reported to the user as a validation error, because
        // checkState throws IllegalStateException.
        Preconditions.checkState(oldPassword.length > 0, "Old password may not be empty");

        // The first failing check wins, so a new password equal to the old one is reported as such
        // even when it is also too short or not confirmed.
        if(Arrays.equals(oldPassword, newPassword))
            throw new ChangePasswordValidationException(UiText.resource("ui.password.error"), UiText.resource("ui.old.new.passwords.are.same"));

        // Accepted lengths are 4..255 inclusive: "abc" fails here against the minimum of 4, and a
        // 256-character password fails the next check.
        if(newPassword.length < 4)
            throw new ChangePasswordValidationException(UiText.resource("ui.password.error"), UiText.resource("ui.minimum.password.length.0", 4));

        if(newPassword.length > 255)
            throw new ChangePasswordValidationException(UiText.resource("ui.password.error"), UiText.resource("ui.maximum.password.length.0", 255));

        // Only this mismatch has its own title; every other failure in this method is titled
        // ui.password.error.
        if(!Arrays.equals(newPassword, confirmPassword))
            throw new ChangePasswordValidationException(UiText.resource("ui.password.mismatch"), UiText.resource("ui.password.mismatch.verbose"));
    }

    @Override
    public GenericTaskProgressView.Controller<ChangePasswordUiModel> attach(GenericTaskProgressView page) {
        return this.taskProgressPageController.attach(page);
    }
}
