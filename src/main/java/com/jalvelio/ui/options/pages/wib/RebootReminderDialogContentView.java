/*
 * Shows a one-button reboot reminder in a fixed-size modal dialog. The reminder is opened after
 * the override flag has been switched on. Both the OK button and a window close post this class's
 * private CloseEvent. The handler, active only after opened() registers the view, disposes the
 * dialog and unregisters the view.
 */
package com.jalvelio.ui.options.pages.wib;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.components.HtmlPane;
import com.jalvelio.ui.dialog.UiDialogContentView;
import com.jalvelio.ui.dialog.UiDialogView;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RebootReminderDialogContentView implements UiDialogContentView {
    private final Logger log = LoggerFactory.getLogger(RebootReminderDialogContentView.class);
    private final StringResource strRes;
    private final EventBus eventBus;
    private final JPanel content;
    private final HtmlPane message;
    private final JButton okButton;
    private UiDialogView parentView;

    RebootReminderDialogContentView(
            final StringResource strRes,
            final EventBus eventBus) {
        this.strRes = strRes;
        this.eventBus = eventBus;
        message = new HtmlPane(strRes.getString("wib.override.reboot.body"));
        okButton = new JButton(strRes.getString("wib.override.ok"));
        // OK closes through the bus, the same path as closing(), so dispose and unregister stay
        // together in handleCloseEvent.
        okButton.addActionListener((e) -> eventBus.post(new CloseEvent()));
        content = new JPanel(new MigLayout("gap 10 10, ins 10 20 10 20, fill"));
        content.add(message, "wrap");
        content.add(okButton, "align center");
    }

    @Override
    public void setParentView(UiDialogView view) {
        parentView = view;
        if (null != view) {
            view.setTitle(strRes.getString("wib.override.title"));
            view.setResizable(false);
            view.setModal(true);
            // OK is the only button, so Enter dismisses the reminder.
            view.setDefaultButton(okButton);
            view.pack();
        }
    }

    @Override
    public JComponent getUI() {
        return content;
    }

    @Override
    public void opened() {
        eventBus.register(this);
    }

    @Override
    public void closing() {
        eventBus.post(new CloseEvent());
    }

    @Subscribe
    void handleCloseEvent(final CloseEvent event) {
        // The null check covers a close request made before any dialog was attached.
        if (null != parentView) {
            parentView.dispose();
        }
        eventBus.unregister(this);
    }

    /**
     * A private nested type, so posting it never closes the override dialog, which uses its own
     * CloseEvent type.
     */
    private static class CloseEvent {
    }
}
