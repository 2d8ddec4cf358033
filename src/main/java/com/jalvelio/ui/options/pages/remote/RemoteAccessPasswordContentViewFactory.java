/*
 * Spring component that assembles password-dialog content: each create call builds a new password
 * panel through the panel factory and wraps it in a new RemoteAccessPasswordView, together with
 * the shared event bus and the given title.
 */
package com.jalvelio.ui.options.pages.remote;

import com.google.common.eventbus.EventBus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RemoteAccessPasswordContentViewFactory {
    private final RemoteAccessPasswordPanelFactory remoteAccessPasswordPanelFactory;
    private final EventBus eventBus;

    @Autowired
    public RemoteAccessPasswordContentViewFactory(RemoteAccessPasswordPanelFactory remoteAccessPasswordPanelFactory, EventBus eventBus) {

        this.remoteAccessPasswordPanelFactory = remoteAccessPasswordPanelFactory;
        this.eventBus = eventBus;
    }

    public RemoteAccessPasswordView create(String title) {
        return new RemoteAccessPasswordView(remoteAccessPasswordPanelFactory.create(), eventBus, title);
    }

}
