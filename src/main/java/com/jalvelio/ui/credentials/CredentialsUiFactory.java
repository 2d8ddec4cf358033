package com.jalvelio.ui.credentials;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.PasswordFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Makes credentials controllers and their views; a caller creates the controller, then a view for
 * it, and hands the view to the controller with setView.
 */
@Component
public class CredentialsUiFactory {
    private final StringResource strRes;
    private final PasswordFactory passwordFactory;

    @Autowired
    public CredentialsUiFactory(StringResource strRes, PasswordFactory passwordFactory) {
        this.strRes = strRes;
        this.passwordFactory = passwordFactory;
    }

    public CredentialsUiController createController() {
        // The controller has no view until the caller passes one to setView.
        return new CredentialsUiController();
    }

    public CredentialsUiView createView(CredentialsUiController controller) {
        // Uses the default labels, widths and background.
        return createView(controller, new CredentialsUiPanelViewConfig());
    }

    public CredentialsUiView createView(CredentialsUiController controller, CredentialsUiPanelViewConfig config) {
        // The view registers its document listeners with the controller while it is built.
        return new CredentialsUiView(strRes, passwordFactory, controller, config);
    }
}
