/*
 * OK button action for the proxy dialog: it hands validation to an injected Model and reacts to
 * the outcome through two callbacks. Success posts the shared close event, and the dialog content
 * view then disposes the dialog. Failure shows the throwable's message in an error box over the
 * window that holds the clicked component.
 */
package com.jalvelio.ui.wizard.account.proxy;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiUtilities;
import com.google.common.eventbus.EventBus;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UiProxyOkAction extends AbstractAction {

    private final StringResource strRes;
    private final EventBus eventBus;
    private final Model model;

    @Autowired
    UiProxyOkAction(StringResource strRes, EventBus eventBus, Model model) {
        super(strRes.getString("ui.proxy.ok"));
        this.strRes = strRes;
        this.eventBus = eventBus;
        this.model = model;
    }

    private void successHandler() {
        eventBus.post(new UiProxyCloseEvent());
    }

    /**
     * Built on each click so the error box can be parented to the window of the event's source;
     * that source must be an AWT component or the cast fails.
     */
    private Consumer<Throwable> failureHandler(ActionEvent e) {
        return ex -> {
            Window window = UiUtilities.getWindowAncestor((java.awt.Component) e.getSource());
            JOptionPane.showMessageDialog(window, ex.getMessage(), strRes.getString("ui.proxy.error"), JOptionPane.ERROR_MESSAGE);
        };
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        model.validate(this::successHandler, failureHandler(e));
    }

    public interface Model {

        void validate(final Runnable onSuccess, final Consumer<Throwable> onFailure);
    }
}
