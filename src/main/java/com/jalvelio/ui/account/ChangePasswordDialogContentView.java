/*
 * Adapts a ChangePasswordView to the dialog framework, configures the hosting dialog and closes it
 * through the event bus. setParentView sets the dialog's title, default button and modality, and
 * re-packs the dialog whenever the content resizes. opened registers this object on the bus, and
 * closing posts a ChangePasswordStopEvent whose handler disposes the dialog and unregisters. As a
 * result, closing only disposes the dialog through this path if opened ran first.
 */
package com.jalvelio.ui.account;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.dialog.UiDialogContentView;
import com.jalvelio.ui.dialog.UiDialogView;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Optional;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ChangePasswordDialogContentView implements UiDialogContentView
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ChangePasswordDialogContentView.class);
    private final StringResource strRes;
    private final ChangePasswordView changePasswordView;
    private final EventBus eventBus;
    /**
     * Empty until setParentView receives a non-null dialog; default-button changes before then are
     * ignored.
     */
    private Optional<UiDialogView> parentView = Optional.empty();

    ChangePasswordDialogContentView(StringResource strRes, ChangePasswordView changePasswordView, EventBus eventBus)
    {
        this.strRes = strRes;
        this.changePasswordView = changePasswordView;
        this.eventBus = eventBus;

        changePasswordView.setOnDefaultButtonChangeListener(this::onDefaultButtonChanged);
    }

    private void onDefaultButtonChanged()
    {
        parentView.ifPresent(v -> {
            v.setDefaultButton(changePasswordView.getDefaultButton());
        });
    }

    @Override
    public void setParentView(UiDialogView view)
    {
        // A null view leaves the dialog unconfigured, and later callbacks do nothing.
        parentView = Optional.ofNullable(view);

        parentView.ifPresent(v -> {
            v.setResizable(false);
            v.setModal(true);
            v.setTitle(changePasswordView.getTitle().toText(strRes));
            v.setDefaultButton(changePasswordView.getDefaultButton());
            v.pack();

            JPanel contentPanel = changePasswordView.getUI();
            contentPanel.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    // Re-pack the dialog on the next event-loop tick after a resize.
                    SwingUtilities.invokeLater(v::pack);
                }
            });

        });
    }

    @Override
    public JComponent getUI()
    {
        return changePasswordView.getUI();
    }

    @Override
    public void opened()
    {
        eventBus.register(this);
    }

    @Override
    public void closing()
    {
        eventBus.post(new ChangePasswordStopEvent());
    }

    /**
     * Any ChangePasswordStopEvent posted on the shared bus while this object is registered closes
     * this dialog, not only the event sent from closing.
     */
    @Subscribe
    void handleChangePasswordStopEvent(final ChangePasswordStopEvent event) {
        parentView.ifPresent(UiDialogView::dispose);
        eventBus.unregister(this);
    }
}
