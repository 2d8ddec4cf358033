/*
 * Builds the progress-page controller attacher for the log cleanup task. It hands a registered
 * task name and a starter to the shared progress controller creator. The starter posts the number
 * of days to keep to the log/deletion endpoint, returns the response body, and supplies the
 * display name shown in the progress view.
 */
package com.jalvelio.ui.logging;

import com.jalvelio.dto.log.LogDeletionTransferModel;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.progress.DefaultGenericTaskProgressViewControllerCreator;
import com.jalvelio.ui.progress.GenericTaskProgressView;
import com.jalvelio.ui.progress.RemoteTaskStarter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class LogDeletionProgressPageControllerFactory {

    private static final String taskName = "Cleanup Log";
    private final DefaultGenericTaskProgressViewControllerCreator taskProgressPageControllerCreator;
    private final RestService restService;

    @Autowired
    public LogDeletionProgressPageControllerFactory(DefaultGenericTaskProgressViewControllerCreator taskProgressPageControllerCreator,
                                                    RestService restService) {
        this.taskProgressPageControllerCreator = taskProgressPageControllerCreator;
        this.restService = restService;
    }

    public GenericTaskProgressView.ControllerAttacher<Integer> create() {
        // This registered name is what the creator receives; the separate taskName constant is
        // only the display name.
        String registeredTaskName = "LogCleanupTask";
        return taskProgressPageControllerCreator.createPageController(registeredTaskName, new TaskStarter());
    }

    /**
     * Inner, not static, so it can reach the outer RestService.
     */
    private class TaskStarter implements RemoteTaskStarter<Integer> {
        @Override
        public String startTask(Integer daysToKeep) {
            LogDeletionTransferModel transferModel = new LogDeletionTransferModel(daysToKeep);
            ResponseEntity<String> responseEntity = restService.postForEntity("log/deletion", transferModel, String.class);
            // The body string is returned as is, with no check for null.
            return responseEntity.getBody();
        }

        @Override
        public String getTaskDisplayName() {
            return taskName;
        }
    }
}
