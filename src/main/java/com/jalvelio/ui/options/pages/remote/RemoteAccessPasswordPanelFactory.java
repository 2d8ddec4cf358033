/*
 * Spring component that holds the strings, styles, images, event bus and password-field factory
 * that a RemoteAccessPasswordPanel needs, and passes them to a new panel on each create call. The
 * panel constructor is package-private, so code outside this package can get panels only through
 * this factory, as RemoteAccessPasswordContentViewFactory does.
 */
package com.jalvelio.ui.options.pages.remote;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.PasswordFactory;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.google.common.eventbus.EventBus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RemoteAccessPasswordPanelFactory {


    private final StringResource strRes;
    private final UiStyles uiStyles;
    private final UiImages uiImages;
    private final EventBus eventBus;
    private final PasswordFactory passwordFactory;

    @Autowired
    public RemoteAccessPasswordPanelFactory(StringResource strRes, UiStyles uiStyles, UiImages uiImages, EventBus eventBus, PasswordFactory passwordFactory) {
        this.strRes = strRes;
        this.uiStyles = uiStyles;
        this.uiImages = uiImages;
        this.eventBus = eventBus;
        this.passwordFactory = passwordFactory;
    }

    public RemoteAccessPasswordPanel create() {
        return new RemoteAccessPasswordPanel(strRes, uiStyles, uiImages, eventBus, passwordFactory);
    }
}
