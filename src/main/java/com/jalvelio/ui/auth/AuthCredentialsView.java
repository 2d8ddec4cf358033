/*
 * Adapts an AuthCredentialsPanel to the UiDialogContentView contract used by UiDialog. When
 * attached to its dialog view, it sets the title, fixes the size, makes the dialog modal,
 * registers the connect button as default and packs the dialog. Closing the dialog is reported to
 * the callback as onCancel, the same call the cancel button makes.
 */
package com.jalvelio.ui.auth;

import com.jalvelio.ui.dialog.UiDialogContentView;
import com.jalvelio.ui.dialog.UiDialogView;
import com.jalvelio.ui.rest.AuthCredentialsCallback;

import java.util.Optional;

import javax.swing.JComponent;

public class AuthCredentialsView implements UiDialogContentView {

    private final AuthCredentialsPanel authCredentialsPanel;
    private final AuthCredentialsCallback authCredentialsCallback;
    private final String title;

    AuthCredentialsView(
            final AuthCredentialsPanel authCredentialsPanel,
            final AuthCredentialsCallback authCredentialsCallback,
            final String title) {
        this.authCredentialsPanel = authCredentialsPanel;
        this.authCredentialsCallback = authCredentialsCallback;
        this.title = title;
    }

    @Override
    public void setParentView(final UiDialogView view) {
        // A null view is ignored, and then nothing is configured.
        Optional.ofNullable(view)
                .ifPresent(v -> {
                    v.setTitle(title);
                    v.setResizable(false);
                    v.setModal(true);
                    v.setDefaultButton(authCredentialsPanel.getDefaultButton());
                    // pack runs last so the dialog is sized after the title, resizability and
                    // default button are all set.
                    v.pack();
                });
    }

    @Override
    public void opened() {
        // Nothing to do
    }

    @Override
    public void closing() {
        authCredentialsCallback.onCancel();
    }

    @Override
    public JComponent getUI() {
        return authCredentialsPanel.getUI();
    }

}
