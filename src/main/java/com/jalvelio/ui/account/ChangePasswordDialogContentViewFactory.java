/*
 * Spring component that builds one ChangePasswordDialogContentView per call. Each one pairs the
 * shared StringResource and EventBus with a new ChangePasswordView made for the given controller,
 * so password and key dialogs differ only by their controller.
 */
package com.jalvelio.ui.account;

import com.jalvelio.common.StringResource;
import com.google.common.eventbus.EventBus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ChangePasswordDialogContentViewFactory
{
    private final StringResource strRes;
    private final EventBus eventBus;
    private final ChangePasswordViewFactory changePasswordViewFactory;

    @Autowired
    public ChangePasswordDialogContentViewFactory(
            StringResource strRes,
            EventBus eventBus,
            ChangePasswordViewFactory changePasswordViewFactory
    ) {
        this.strRes = strRes;
        this.eventBus = eventBus;
        this.changePasswordViewFactory = changePasswordViewFactory;
    }

    /**
     * Called once per dialog opening; each result registers itself on the bus only when opened.
     */
    ChangePasswordDialogContentView create(ChangePasswordController controller)
    {
        return new ChangePasswordDialogContentView(strRes, changePasswordViewFactory.create(controller), eventBus);
    }
}
