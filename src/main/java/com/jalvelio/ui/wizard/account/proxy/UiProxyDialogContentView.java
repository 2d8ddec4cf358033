/*
 * Builds the content of the proxy-server dialog: a proxy editor view above OK and Cancel buttons,
 * driven by a controller over the wizard's proxy model context. The hosting dialog passes itself
 * in through setParentView, which sets the title, a non-resizable 600x500 size, modality and the
 * default button. When opened, this view registers on the event bus and loads the controller. From
 * then on a close event from Cancel, a successful OK or the window closing disposes the parent
 * dialog.
 */
package com.jalvelio.ui.wizard.account.proxy;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.credentials.CredentialsUiFactory;
import com.jalvelio.ui.dialog.UiDialogContentView;
import com.jalvelio.ui.dialog.UiDialogView;
import com.jalvelio.ui.proxy.UiProxyView;
import com.jalvelio.ui.proxy.UiProxyViewController;
import com.jalvelio.ui.wizard.WizardUiProxyModelContext;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.Dimension;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UiProxyDialogContentView implements UiDialogContentView {

    private final StringResource strRes;
    private final EventBus eventBus;
    private final JButton okButton;
    private final JPanel content;

    /**
     * Stays empty until setParentView gets a non-null dialog; a close event that arrives while it
     * is empty disposes nothing.
     */
    private Optional<UiDialogView> parentView = Optional.empty();

    private final UiProxyViewController controller;
    private final UiProxyView view;

    @Autowired
    UiProxyDialogContentView(
        StringResource strRes,
        WizardUiProxyModelContext accountProxyUiModelContext,
        EventBus eventBus,
        UiProxyOkAction saveAction,
        UiProxyCancelAction cancelAction,
        CredentialsUiFactory credentialsUiFactory) {
        this.strRes = strRes;
        this.eventBus = eventBus;
        okButton = new JButton(saveAction);
        controller = new UiProxyViewController(strRes, accountProxyUiModelContext);
        view = new UiProxyView(controller, strRes, credentialsUiFactory);

        JButton cancelButton = new JButton(cancelAction);

        // Three columns: the first fills and pushes the buttons right, and the other two keep
        // preferred width. The view spans all three on the top row, and OK skips the first cell.
        content = new JPanel(new MigLayout("fill, ins 0", "[fill][pref!][pref!]", "[align top][align bottom]"));
        content.add(view, "growx, span 3, wrap");
        content.add(okButton, "skip, gap 0 5 0 10");
        content.add(cancelButton, "gap 0 10 0 10");
    }

    @Override
    public void setParentView(UiDialogView view) {
        parentView = Optional.ofNullable(view);
        parentView.ifPresent(v -> {
            v.setTitle(strRes.getString("ui.proxy.server"));
            v.setMinimumSize(new Dimension(600, 500));
            v.setSize(new Dimension(600, 500));
            v.setResizable(false);
            v.setModal(true);
            v.setDefaultButton(okButton);
        });
    }

    @Override
    public JComponent getUI() {
        return content;
    }

    @Override
    public void opened() {
        // Registering here rather than in the constructor means close events posted before the
        // dialog opens are not received.
        eventBus.register(this);
        controller.load();
    }

    @Override
    public void closing() {
        // Window closing goes through the same close event as Cancel, so disposal happens in one
        // handler.
        eventBus.post(new UiProxyCloseEvent());
    }

    @Subscribe
    private void handleCloseProxyEvent(UiProxyCloseEvent event) {
        parentView.ifPresent(UiDialogView::dispose);
    }
}
