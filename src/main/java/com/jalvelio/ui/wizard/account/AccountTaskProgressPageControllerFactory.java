/*
 * Provides the two progress-page controller attachers for the account wizard, one for creating an
 * account and one for reconnecting an account. Each attacher pairs a registered task name with a
 * starter. The starter POSTs the ConnectAccountRequest through RestService to its own path and
 * returns the response body. The injected creator turns the name and the starter into a generic
 * attacher, and a method reference narrows that to the specific attacher type.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.dto.web.ConnectAccountRequest;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.progress.DefaultGenericTaskProgressViewControllerCreator;
import com.jalvelio.ui.progress.GenericTaskProgressView;
import com.jalvelio.ui.progress.RemoteTaskStarter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class AccountTaskProgressPageControllerFactory {

    private final DefaultGenericTaskProgressViewControllerCreator taskProgressPageControllerCreator;
    private final RestService restService;

    @Autowired
    public AccountTaskProgressPageControllerFactory(DefaultGenericTaskProgressViewControllerCreator taskProgressPageControllerCreator,
                                                    RestService restService) {
        this.taskProgressPageControllerCreator = taskProgressPageControllerCreator;
        this.restService = restService;
    }

    CreateAccountRequestControlAttacher createCreateAccountRequestControlAttacher() {
        GenericTaskProgressView.ControllerAttacher<ConnectAccountRequest> attacher = createGenericControllerAttacher("CreateAccountTask", new CreateAccountTaskStarter());
        // The method reference adapts the generic attacher to CreateAccountRequestControlAttacher,
        // so the two kinds can be separate types while sharing one implementation.
        return attacher::attach;
    }

    ReconnectAccountRequestControlAttacher createReconnectAccountControlAttacher() {
        GenericTaskProgressView.ControllerAttacher<ConnectAccountRequest> attacher = createGenericControllerAttacher("ReconnectAccountTask", new ReconnectAccountTaskStarter());
        return attacher::attach;
    }

    private GenericTaskProgressView.ControllerAttacher<ConnectAccountRequest> createGenericControllerAttacher(String registeredTaskName, TaskStarter taskStarter) {
        return taskProgressPageControllerCreator.createPageController(registeredTaskName, taskStarter);
    }

    /**
     * It is an inner, non-static class so startTask can reach the outer restService; subclasses
     * supply only a path and a display name.
     */
    private abstract class TaskStarter implements RemoteTaskStarter<ConnectAccountRequest> {
        @Override
        public String startTask(ConnectAccountRequest request) {
            // The path is relative, for example account/create for the create starter. The body is
            // read as a String and returned as is, which can be null if the response has no body.
            ResponseEntity<String> responseEntity = restService.postForEntity(getPath(), request, String.class);
            return responseEntity.getBody();
        }

        abstract String getPath();
    }

    private class ReconnectAccountTaskStarter extends TaskStarter {
        @Override
        public String getTaskDisplayName() {
            return "Reconnect Account";
        }

        @Override
        String getPath() {
            return "account/reconnect";
        }
    }

    private class CreateAccountTaskStarter extends TaskStarter {
        @Override
        public String getTaskDisplayName() {
            return "Create Account";
        }

        @Override
        String getPath() {
            return "account/create";
        }
    }
}
