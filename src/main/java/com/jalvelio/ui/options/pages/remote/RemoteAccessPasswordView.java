/*
 * Wraps a remote-access password panel as dialog content. When a dialog is attached, it turns that
 * dialog into a fixed-size modal window titled with the given title. While open, the view listens
 * on the shared event bus. A stop event or a window close posts a cancel event and then closes the
 * dialog. An OK event closes it without posting cancel.
 */
package com.jalvelio.ui.options.pages.remote;

import com.jalvelio.ui.dialog.UiDialogContentView;
import com.jalvelio.ui.dialog.UiDialogView;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.Optional;

import javax.swing.JComponent;

public class RemoteAccessPasswordView implements UiDialogContentView {

    private final RemoteAccessPasswordPanel remoteAccessPasswordPanel;
    private final EventBus eventBus;
    private final String title;
    private Optional<UiDialogView> parentView = Optional.empty();

    RemoteAccessPasswordView(
            final RemoteAccessPasswordPanel remoteAccessPasswordPanel,
            final EventBus eventBus,
            final String title) {
        this.remoteAccessPasswordPanel = remoteAccessPasswordPanel;
        this.eventBus = eventBus;
        this.title = title;
    }

    @Override
    public void setParentView(UiDialogView view) {
        // A null view leaves the Optional empty, so a later closeView disposes nothing.
        parentView = Optional.ofNullable(view);
        parentView.ifPresent(v -> {
            v.setResizable(false);
            v.setModal(true);
            v.setTitle(title);
            v.setDefaultButton(remoteAccessPasswordPanel.getDefaultButton());
            // Packing comes after the title and default button are set, so the dialog is sized
            // around its final content.
            v.pack();
        });
    }

    @Override
    public JComponent getUI() {
        return remoteAccessPasswordPanel.getUI();
    }

    @Override
    public void opened() {
        eventBus.register(this);
    }

    @Override
    public void closing() {
        // A stop event also goes through here, so both a window close and a stop post the cancel
        // event; only the OK path skips it.
        eventBus.post(new RemoteAccessPasswordCancelEvent());
        closeView();
    }

    @Subscribe
    void handleRemotePasswordStopEvent(RemoteAccessPasswordStopEvent event) {
        closing();
    }

    @Subscribe
    void handleRemotePasswordOkEvent(RemoteAccessPasswordOkEvent event) {
        closeView();
    }

    private void closeView() {
        // This pairs with the register call in opened(); Guava's EventBus throws
        // IllegalArgumentException when unregistering an object that is not registered, so
        // opened() must come before any close.
        eventBus.unregister(this);
        parentView.ifPresent(UiDialogView::dispose);
    }
}
