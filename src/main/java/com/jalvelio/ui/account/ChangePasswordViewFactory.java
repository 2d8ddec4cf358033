/*
 * Spring component holding the services every change-password view needs and building a new
 * `ChangePasswordView` for each controller passed to `create`. The shared collaborators go to each
 * view unchanged, while the view itself draws a separate log model from `TaskLogModelFactory`.
 */
package com.jalvelio.ui.account;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.PasswordFactory;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.tasks.TaskLogModelFactory;
import com.google.common.eventbus.EventBus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ChangePasswordViewFactory {

    private final StringResource strRes;
    private final UiStyles uiStyles;
    private final EventBus eventBus;
	private final TaskLogModelFactory taskLogModelFactory;
	private final PasswordFactory passwordFactory;

    @Autowired
    ChangePasswordViewFactory(
        StringResource strRes,
        UiStyles uiStyles,
        EventBus eventBus,
        TaskLogModelFactory taskLogModelFactory,
		PasswordFactory passwordFactory
    ) {
        this.strRes = strRes;
        this.uiStyles = uiStyles;
        this.eventBus = eventBus;
        this.taskLogModelFactory = taskLogModelFactory;
		this.passwordFactory = passwordFactory;
    }

    /**
     * Each call builds a new view, and that view's constructor attaches itself to the given
     * controller.
     */
    ChangePasswordView create(ChangePasswordController controller) {
        return new ChangePasswordView(
            strRes,
            uiStyles,
            eventBus,
            controller,
            taskLogModelFactory,
			passwordFactory
        );
    }

}
