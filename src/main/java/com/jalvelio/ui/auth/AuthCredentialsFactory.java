/*
 * Builds and shows the password prompt for a caller that implements AuthCredentialsCallback. The
 * callback stored by registerAuthCallback is read each time a prompt is built, so it reaches both
 * the panel's buttons and the view's close handling, and a callback registered later only affects
 * later prompts. Each promptForCredentials call disposes of any dialog still open, builds a fresh
 * panel and view, wraps them in a UiDialog and shows it on the Swing event thread.
 */
package com.jalvelio.ui.auth;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.PasswordFactory;
import com.jalvelio.ui.dialog.UiDialog;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.rest.AuthCredentialsCallback;
import com.jalvelio.ui.rest.AuthCredentialsProvider;

import javax.swing.SwingUtilities;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AuthCredentialsFactory implements AuthCredentialsProvider {

    private final StringResource strRes;
    private final UiImages uiImages;
    private final UiStyles uiStyles;
    /**
     * The dialog from the latest prompt, or null when none is open; close disposes of it and
     * clears the field.
     */
    private UiDialog authDialog;
    private AuthCredentialsCallback authCredentialsCallback;
    private PasswordFactory passwordFactory;

    @Autowired
    public AuthCredentialsFactory(
            final StringResource strRes,
            final UiImages uiImages, final UiStyles uiStyles, final PasswordFactory passwordFactory) {
        this.strRes = strRes;
        this.uiImages = uiImages;
        this.uiStyles = uiStyles;
        this.passwordFactory = passwordFactory;
    }

    /**
     * previousPasswordInvalid is passed through to the panel, where it decides whether the
     * incorrect-password message is shown from the start.
     */
    private AuthCredentialsView create(final String title, boolean previousPasswordInvalid) {
        var authCredentialsPanelFactory = new AuthCredentialsPanelFactory(strRes, uiStyles);
        return new AuthCredentialsView(authCredentialsPanelFactory.create(authCredentialsCallback, previousPasswordInvalid, passwordFactory),
                authCredentialsCallback, title);
    }

    @Override
    public void promptForCredentials(boolean previousPasswordInvalid) {
        // Disposing of the earlier dialog first means this factory keeps at most one prompt open
        // at a time.
        close();
        authDialog = new UiDialog(null, uiImages, create(strRes.format("ui.auth.title"), previousPasswordInvalid));
        // Showing is deferred to the Swing event thread rather than done on the calling thread.
        SwingUtilities.invokeLater(() -> authDialog.setVisible(true));
    }

    @Override
    public void close() {
        if (authDialog != null) {
            authDialog.dispose();
            authDialog = null;
        }
    }

    @Override
    public void registerAuthCallback(final AuthCredentialsCallback authCredentialsCallback) {
        this.authCredentialsCallback = authCredentialsCallback;
    }
}
