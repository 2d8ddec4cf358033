/*
 * Adapts an AboutView to the dialog content contract. The dialog hands over its view, which is set
 * up as a modal, fixed-size window titled with the brand name. Closing then runs through the
 * shared event bus: the content subscribes in opened and unsubscribes when it handles a
 * CloseAboutBoxEvent. Both the OK button and the dialog's own closing path therefore end in the
 * same dispose step.
 */
package com.jalvelio.ui.about;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.dialog.UiDialogContentView;
import com.jalvelio.ui.dialog.UiDialogView;
import com.jalvelio.ui.model.UiBrand;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.Optional;

import javax.swing.JComponent;

class AboutBoxContentView implements UiDialogContentView {

    private final StringResource strRes;
    private final UiBrand brand;
    private final EventBus eventBus;
    private final AboutView aboutView;

    /**
     * Stays empty until setParentView receives a non-null view; with no parent, the close handler
     * only unregisters from the bus.
     */
    private Optional<UiDialogView> parentView = Optional.empty();

    AboutBoxContentView(StringResource strRes, EventBus eventBus, UiBrand brand, AboutView aboutView) {
        this.strRes = strRes;
        this.brand = brand;
        this.aboutView = aboutView;
        this.eventBus = eventBus;
    }

    @Override
    public void setParentView(UiDialogView view) {
        parentView = Optional.ofNullable(view);
        parentView.ifPresent(v -> {
            v.setModal(true);
            v.setResizable(false);
            v.setTitle(strRes.getString("ui.about.title") + " " + brand.getBrandName());
            v.setDefaultButton(aboutView.getDefaultButton());
            v.pack();
        });
    }

    @Override
    public JComponent getUI() {
        return aboutView.getUI();
    }

    @Override
    public void opened() {
        eventBus.register(this);
        aboutView.getDefaultButton().grabFocus();
    }

    @Override
    public void closing() {
        eventBus.post(new CloseAboutBoxEvent());
    }

    @Subscribe
    void handleCloseAboutBoxEvent(CloseAboutBoxEvent event) {
        parentView.ifPresent(UiDialogView::dispose);
        eventBus.unregister(this);
    }
}
