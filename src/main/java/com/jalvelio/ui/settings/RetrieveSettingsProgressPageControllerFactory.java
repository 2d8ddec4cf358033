/*
 * Builds a progress-page controller for the settings-retrieval task by handing the shared creator
 * a registered task name and a starter. The starter's startTask POSTs to the REST service's
 * "account/settings-update" resource and returns the response body as a string. Its display name
 * is a separate constant from the registered name.
 */
package com.jalvelio.ui.settings;

import com.jalvelio.ui.RestService;
import com.jalvelio.ui.progress.DefaultGenericTaskProgressViewControllerCreator;
import com.jalvelio.ui.progress.GenericTaskProgressView;
import com.jalvelio.ui.progress.RemoteTaskStarter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RetrieveSettingsProgressPageControllerFactory {

    private static final String taskName = "Retrieve Settings";

    private final RestService restService;
    private final DefaultGenericTaskProgressViewControllerCreator taskProgressPageControllerCreator;

    @Autowired
    public RetrieveSettingsProgressPageControllerFactory(DefaultGenericTaskProgressViewControllerCreator taskProgressPageControllerCreator, RestService restService) {
        this.taskProgressPageControllerCreator = taskProgressPageControllerCreator;
        this.restService = restService;
    }

    public GenericTaskProgressView.ControllerAttacher<Void> create() {
        // The name passed to the creator, distinct from the display name in taskName.
        String registeredTaskName = "RetrieveSettingsTask";
        return taskProgressPageControllerCreator.createPageController(registeredTaskName, new TaskStarter());
    }

    /**
     * Inner, not static, so it can reach the enclosing factory's restService. create() builds a
     * new one on each call.
     */
    private class TaskStarter implements RemoteTaskStarter<Void>
    {

        @Override
        public String startTask(Void unused)
        {
            // The Void parameter can only be null, so the POST carries no body value.
            var responseEntity = restService.postForEntity("account/settings-update", unused, String.class);
            return responseEntity.getBody();
        }

        @Override
        public String getTaskDisplayName()
        {
            return RetrieveSettingsProgressPageControllerFactory.taskName;
        }
    }


}
