/*
 * Supplies the change-encryption-key variant of ChangePasswordController: UI texts, client-side
 * validation and the remote task that performs the change. At construction it registers a
 * TaskStarter under the task name with a generic progress-page controller, and attach hands a
 * progress view to that controller. When the progress controller starts the task, TaskStarter
 * posts the old and new keys to the key-change endpoint and returns the response body. The starter
 * performs no checks itself; all checks are in validate.
 */
package com.jalvelio.ui.account;

import com.jalvelio.dto.account.ChangePasswordDto;
import com.jalvelio.dto.tasks.ChangeEncryptionKeySuccess;
import com.jalvelio.dto.tasks.TaskStatusValue;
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
class ChangeAccountKeyController implements ChangePasswordController {

    /**
     * Name under which the progress controller is created; the password controller uses a
     * different name.
     */
    private static final String registeredTaskName = "ChangeEncryptionKeyTask";
    private final RestService restService;
    private final GenericTaskProgressViewController<TaskStatusValue, ChangeEncryptionKeySuccess, ChangePasswordUiModel> taskProgressPageController;

    @Autowired
    ChangeAccountKeyController(RestService restService, DefaultGenericTaskProgressViewControllerCreator progressPageControllerCreator) {
        this.restService = restService;
        this.taskProgressPageController = progressPageControllerCreator.createPageController(registeredTaskName, new TaskStarter());
    }

    private class TaskStarter implements RemoteTaskStarter<ChangePasswordUiModel> {

        @Override
        public String startTask(ChangePasswordUiModel uiModel) {
            // The key arrays are copied into Strings for the DTO, and the body of the POST
            // response becomes startTask's result for the progress controller.
            final ChangePasswordDto dto = new ChangePasswordDto(new String(uiModel.getOldPassword()), new String(uiModel.getNewPassword()));
            ResponseEntity<String> responseEntity = restService.postForEntity("account/key-change", dto, String.class);
            return responseEntity.getBody();
        }

        @Override
        public String getTaskDisplayName() {
            return "Change Account Encryption Key";
        }
    }

    @Override
    public UiText getTitle() {
        return UiText.resource("ui.change.key");
    }

    @Override
    public UiText getOldLabel() {
        return UiText.resource("ui.old.key");
    }

    @Override
    public UiText getNewLabel() {
        return UiText.resource("ui.new.key");
    }

    @Override
    public UiText getConfirmLabel() {
        return UiText.resource("ui.confirm.new.key");
    }

    @Override
    public UiText getCouldNotChangeError() {
        return UiText.resource("ui.could.not.change.account.key.see.log");
    }

    @Override
    public UiText getChangedSuccessMessage() {
        return UiText.resource("ui.account.key.changed.successful");
    }

    @Override
    public void validate(final char[] oldKey, final char[] newKey, final char[] confirmKey) throws ChangePasswordValidationException {
        // An empty old key throws IllegalStateException rather than
        // ChangePasswordValidationException, so callers must reject it before calling this method.
        Preconditions.checkState(oldKey.length > 0, "Old key may not be empty");

        // Checks run in order and stop at the first failure. Identical old and new keys are
        // rejected before length is checked, so old "abc" and new "abc" reports sameness, not the
        // 8-character minimum.
        if(Arrays.equals(oldKey, newKey))
            throw new ChangePasswordValidationException(UiText.resource("ui.invalid.key"), UiText.resource("ui.old.new.keys.are.same"));

        // The new key length must be within 8..55 inclusive: a 7-character key fails here, and a
        // 56-character key fails the next check.
        if(newKey.length < 8)
            throw new ChangePasswordValidationException(UiText.resource("ui.invalid.key"), UiText.resource("ui.minimum.key.length.0", 8));

        if(newKey.length > 55)
            throw new ChangePasswordValidationException(UiText.resource("ui.invalid.key"), UiText.resource("ui.maximum.key.length.0", 55));

        if(!Arrays.equals(newKey, confirmKey))
            throw new ChangePasswordValidationException(UiText.resource("ui.invalid.key"), UiText.resource("ui.key.mismatch.verbose"));
    }

    @Override
    public GenericTaskProgressView.Controller<ChangePasswordUiModel> attach(GenericTaskProgressView page) {
        return this.taskProgressPageController.attach(page);
    }
}
