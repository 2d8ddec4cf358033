/*
 * A Spring-managed Swing action, labelled from the string resource, that opens the proxy
 * connection dialog. Each activation creates a new UiDialog around the same injected content view,
 * parented to the window that holds the triggering component.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiUtilities;
import com.jalvelio.ui.dialog.UiDialog;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.wizard.account.proxy.UiProxyDialogContentView;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class SetupConnectionAction extends AbstractAction {
    private final UiImages uiImages;
    private final UiProxyDialogContentView contentView;

    @Autowired
    SetupConnectionAction(StringResource strRes, UiImages uiImages, UiProxyDialogContentView contentView) {
        super (strRes.getString("ui.wizard.backup.account.set.up.connection"));
        this.uiImages = uiImages;
        this.contentView = contentView;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The cast assumes the event source is an AWT Component, otherwise it throws
        // ClassCastException. The window ancestor becomes the dialog's owner.
        final Window parent = UiUtilities.getWindowAncestor((java.awt.Component) e.getSource());
        final UiDialog dialog = new UiDialog(parent, uiImages, contentView);
        dialog.setVisible(true);
    }
}
