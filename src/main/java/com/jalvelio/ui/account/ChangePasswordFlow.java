/*
 * Entry points that open the account dialogs over a given owner. Password and key changes share
 * one content factory and one dialog path and differ only in which ChangePasswordController is
 * passed. The password prompt and the key check use their own content factories. Every call builds
 * a new UiDialog and makes it visible, so nothing is reused between openings.
 */
package com.jalvelio.ui.account;

import com.jalvelio.ui.dialog.UiDialog;
import com.jalvelio.ui.images.UiImages;

import javax.swing.JDialog;

import org.springframework.stereotype.Component;

@Component
public class ChangePasswordFlow
{
    private final ChangePasswordDialogContentViewFactory contentViewFactory;
    private final ChangeAccountPasswordController changeAccountPasswordController;
    private final ChangeAccountKeyController changeAccountKeyController;
    private final GuiPasswordContentViewFactory guiPasswordContentViewFactory;
    private final CheckEncryptionKeyContentViewFactory checkEncryptionKeyContentViewFactory;
    private final CheckEncryptionKeyController checkEncryptionKeyController;
    private final UiImages uiImages;

    ChangePasswordFlow(ChangePasswordDialogContentViewFactory contentViewFactory,
                       ChangeAccountPasswordController changeAccountPasswordController,
                       GuiPasswordContentViewFactory guiPasswordContentViewFactory,
                       ChangeAccountKeyController changeAccountKeyController,
                       CheckEncryptionKeyContentViewFactory checkEncryptionKeyContentViewFactory,
                       CheckEncryptionKeyController checkEncryptionKeyController, UiImages uiImages) {
        this.contentViewFactory = contentViewFactory;
        this.changeAccountPasswordController = changeAccountPasswordController;
        this.changeAccountKeyController = changeAccountKeyController;
        this.guiPasswordContentViewFactory = guiPasswordContentViewFactory;
        this.checkEncryptionKeyContentViewFactory = checkEncryptionKeyContentViewFactory;
        this.checkEncryptionKeyController = checkEncryptionKeyController;
        this.uiImages = uiImages;
    }

    public void beginAccountPasswordChangeFlow(JDialog owner)
    {
        beginChangePasswordDialog(owner, changeAccountPasswordController);
    }

    public void beginAccountKeyChangeFlow(JDialog owner)
    {
        beginChangePasswordDialog(owner, changeAccountKeyController);
    }

    /**
     * The controller decides the title, labels, validation and remote endpoint; this method only
     * wraps the resulting content view in a dialog.
     */
    private void beginChangePasswordDialog(JDialog owner, ChangePasswordController controller)
    {
        UiDialog dialog = new UiDialog(owner, uiImages, contentViewFactory.create(controller));
        dialog.setVisible(true);
    }

    public void beginPasswordPromptDialog(JDialog owner, String title)
    {
        // The prompt is created with the OPTIONS event type and the caller's title.
        UiDialog dialog = new UiDialog(owner, uiImages, guiPasswordContentViewFactory.create(GuiPasswordEvent.EventType.OPTIONS, title));
        dialog.setVisible(true);
    }

    public void checkAccountKeyFlow(JDialog owner)
    {
        // Every check dialog uses the single injected CheckEncryptionKeyController.
        UiDialog dialog = new UiDialog(owner, uiImages, checkEncryptionKeyContentViewFactory.create(checkEncryptionKeyController));
        dialog.setVisible(true);
    }
}
