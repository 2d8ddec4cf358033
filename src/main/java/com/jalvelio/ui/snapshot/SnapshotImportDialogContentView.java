/*
 * Adapts SnapshotImportView to the dialog framework. It sets the title, modality and resizability
 * of the parent dialog and packs it. Once opened() has registered it, it closes the dialog in
 * response to dispose events on the event bus.
 */
package com.jalvelio.ui.snapshot;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.dialog.UiDialogContentView;
import com.jalvelio.ui.dialog.UiDialogView;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.Optional;

import javax.swing.JComponent;

public class SnapshotImportDialogContentView implements UiDialogContentView
{
    private final StringResource strRes;
    private final SnapshotImportView snapshotImportView;
    private final EventBus eventBus;
    /**
     * Stays empty unless setParentView receives a non-null view, and while empty both the dialog
     * setup and the dispose step do nothing.
     */
    private Optional<UiDialogView> parentView = Optional.empty();

    SnapshotImportDialogContentView(final StringResource strRes,
                                final SnapshotImportView snapshotImportView,
                                final EventBus eventBus)
    {
        this.strRes = strRes;
        this.snapshotImportView = snapshotImportView;
        this.eventBus = eventBus;
    }

    @Override
    public void setParentView(final UiDialogView view)
    {
        this.parentView = Optional.ofNullable(view);

        parentView.ifPresent(v -> {
            v.setTitle(strRes.getString("ui.snapshot.dialog.title"));
            v.setModal(true);
            v.setResizable(false);
            v.pack();
        });
    }

    @Override
    public JComponent getUI()
    {
        return snapshotImportView.getUI();
    }

    @Override
    public void opened()
    {
        // Registration must come before any dispose event is posted, or the handler below never
        // runs and the dialog stays open.
        eventBus.register(this);
    }

    @Override
    public void closing()
    {
        eventBus.post(new SnapshotImportDialogDisposeEvent());
    }

    @Subscribe
    void handleSnapshotImportDialogDisposeEvent(final SnapshotImportDialogDisposeEvent event)
    {
        // Handles dispose events from closing() and from the view's OK and Cancel paths on the
        // same bus; unregistering stops events meant for a later dialog from reaching this one.
        parentView.ifPresent(UiDialogView::dispose);
        eventBus.unregister(this);
    }
}
