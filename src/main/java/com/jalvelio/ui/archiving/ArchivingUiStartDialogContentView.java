/*
 * Adapts the archiving start panel to a host dialog. Once a parent view is attached it becomes a
 * resizable modal dialog, and `opened` subscribes this object to the shared event bus and
 * initializes the panel. Loading, loaded and advanced-toggle events from the panel each trigger a
 * repack so the dialog fits its new content. Closing posts a `CloseEvent` that this same object
 * handles by unregistering and disposing the dialog, so events only have an effect between
 * `opened` and that close.
 */
package com.jalvelio.ui.archiving;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.dialog.UiDialogContentView;
import com.jalvelio.ui.dialog.UiDialogView;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.Optional;

import javax.swing.JComponent;

class ArchivingUiStartDialogContentView implements UiDialogContentView {

    private final StringResource strRes;
    private final EventBus eventBus;
    private final ArchivingUiStartPanel panel;
    /**
     * Empty until `setParentView` is given a non-null view; while empty, repacks and disposal are
     * skipped.
     */
    private Optional<UiDialogView> parentView = Optional.empty();

    ArchivingUiStartDialogContentView(
            StringResource strRes, EventBus eventBus, ArchivingUiStartPanel panel) {
        this.strRes = strRes;
        this.eventBus = eventBus;
        this.panel = panel;
    }

    @Override
    public void setParentView(UiDialogView view) {
        parentView = Optional.ofNullable(view);
        parentView.ifPresent(v -> {
            v.setResizable(true);
            v.setModal(true);
            v.setTitle(strRes.format("ui.start.archiving"));
            v.setDefaultButton(panel.getDefaultButton());

            // pack before we restrict minimum size
            v.pack();
            v.restrictMinimumSize();
        });
    }

    @Override
    public JComponent getUI() {
        return panel.getUI();
    }

    @Override
    public void position(PositionHost host) {
        host.packAndPositionRelativeToOwner();

        // show the loading state, then resize
        panel.loading();
        host.pack();
    }

    @Override
    public void opened() {
        eventBus.register(this);

        panel.init();
    }

    @Override
    public void closing() {
        // The teardown happens in `handleCloseEvent`, which receives this event only while
        // registered, that is, after `opened`.
        eventBus.post(new ArchivingUiStartPanel.CloseEvent());
    }

    @Subscribe
    private void handleLoadingEvent(ArchivingUiStartPanel.LoadingEvent event) {
        repackView();
    }

    @Subscribe
    private void handleLoadedEvent(ArchivingUiStartPanel.LoadedEvent event) {
        repackView();
    }

    /**
     * Guava picks subscribers by parameter type, so this overload of the loaded handler's name
     * still receives only `AdvancedToggledEvent`.
     */
    @Subscribe
    private void handleLoadedEvent(ArchivingUiStartPanel.AdvancedToggledEvent event) {
        repackView();
    }

    private void repackView() {
        parentView.ifPresent(v -> {
            // clear the minimum size before we resize
            v.setMinimumSize(null);
            v.pack();
            v.restrictMinimumSize();
        });
    }

    @Subscribe
    private void handleCloseEvent(ArchivingUiStartPanel.CloseEvent event) {
        closeView();
    }

    private void closeView() {
        // Unregisters first so that no later panel event tries to repack a dialog that is being
        // disposed.
        eventBus.unregister(this);

        parentView.ifPresent(UiDialogView::dispose);
    }

}
