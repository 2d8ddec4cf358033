/*
 * Creates AuthCredentialsPanel instances. The string resource and styles are fixed once at
 * construction, while the callback, the invalid-password flag and the password field factory are
 * supplied on each call.
 */
package com.jalvelio.ui.auth;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.PasswordFactory;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.rest.AuthCredentialsCallback;

public class AuthCredentialsPanelFactory {

    private final StringResource strRes;
    private final UiStyles uiStyles;

    AuthCredentialsPanelFactory(final StringResource strRes, final UiStyles uiStyles) {
        this.strRes = strRes;
        this.uiStyles = uiStyles;
    }

    /**
     * Note that the parameter order differs from the panel constructor, which takes styles before
     * strings.
     */
    public AuthCredentialsPanel create(
            final AuthCredentialsCallback authCredentialsCallback,
            boolean previousPasswordInvalid, PasswordFactory passwordFactory) {
        return new AuthCredentialsPanel(uiStyles, strRes, authCredentialsCallback, previousPasswordInvalid, passwordFactory);
    }
}
