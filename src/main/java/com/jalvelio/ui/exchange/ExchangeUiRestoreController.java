/*
 * Handles the Exchange tree's commands on the restore side. reset asks the service for the tree of
 * a chosen backup, keeps it as the model and shows it. Include, exclude, remove, clear and
 * offline-mode changes all pass through doCommand, which checks the model's read-only flag first.
 * The view must be set before reset or loadModel, because both call it.
 */
package com.jalvelio.ui.exchange;

import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.web.BackupInfoExtended;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.ui.vss.VssUiOfflineModeProperty;
import com.google.common.base.Preconditions;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Restore-side controller of the Exchange tree. Forget is not supported, and all edits are ignored
 * while the model is read-only. Edits change the local selection only; nothing is sent until the
 * restore starts.
 */
@Component
public class ExchangeUiRestoreController implements ExchangeUiController {

    private final ExchangeUiRestoreService service;
    /**
     * Starts as the empty model. loadModel accepts only an ExchangeUiRoot, which init or reset
     * supply.
     */
    private ExchangeUiModel model = ExchangeUiModel.empty();
    private ExchangeUiView view;

    @Autowired
    public ExchangeUiRestoreController(ExchangeUiRestoreService service) {
        this.service = service;
    }

    @Override
    public void setView(ExchangeUiView view) {
        this.view = view;
    }

    @Override
    public void init(ExchangeUiRoot model) {
        this.model = model;
    }

    @Override
    public void loadModel() {
        Preconditions.checkState(model instanceof ExchangeUiRoot, "no backup loaded");
        view.setModel((ExchangeUiRoot) model);
    }

    /**
     * Fails fast when the data model or the view is missing, before the service is asked. The
     * backup info itself is passed on unchecked.
     */
    public void reset(BackupInfo backupInfo, BackupInfoExtended dataModel) {
        Preconditions.checkNotNull(dataModel, "dataModel");
        Preconditions.checkNotNull(view, "view");
        ExchangeUiRoot root = service.getBackupModel(backupInfo, dataModel);
        this.model = root;
        view.setModel(root);
    }

    @Override
    public boolean isForgetSupported() {
        return false;
    }

    @Override
    public boolean mayForget(ExchangeUiTreeEntry entry) {
        return false;
    }

    @Override
    public void include(ExchangeUiTreeEntry entry) {
        doCommand(entry::include);
    }

    @Override
    public void exclude(ExchangeUiTreeEntry entry) {
        doCommand(entry::exclude);
    }

    @Override
    public void remove(ExchangeUiTreeEntry entry) {
        doCommand(entry::remove);
    }

    @Override
    public void clear(ExchangeUiTreeEntry entry) {
        doCommand(entry::clear);
    }

    @Override
    public void forget(ExchangeUiTreeEntry entry) {
        // Never reached from the menu: isForgetSupported is false, so no forget item is added.
        throw new UnsupportedOperationException("forget is not supported on restore");
    }

    @Override
    public void updateOptions() {
        // The file VSS warning is a backup matter and never shown on restore.
        view.showWarning(false);
    }

    public BasicSelectionModel getSelectionModel() {
        return service.getSelectionModel();
    }

    /**
     * Returns false when the model has no server. Otherwise the service checks that server's
     * databases against the selection.
     */
    public boolean anyRestorableDatabaseSelected() {
        Optional<ExchangeUiServer> server = model.getServer();
        return server.isPresent() && service.anyRestorableDatabaseSelected(server.get());
    }

    @Override
    public void showContextMenu(int x, int y, ExchangeUiTreeEntry entry) {
        // A read-only model shows no context menu at all.
        if (model.isReadOnly()) {
            return;
        }
        view.showContextMenu(x, y, entry);
    }

    /**
     * Every edit path runs through this gate, including the offline-mode setter handed out below.
     */
    private void doCommand(Runnable command) {
        if (model.isReadOnly()) {
            return;
        }
        command.run();
    }

    /**
     * The settable property runs its changes through doCommand, so offline-mode edits are dropped
     * under the same read-only rule as tree edits.
     */
    @Override
    public VssUiOfflineModeProperty.Settable toSettableOfflineModeProperty(VssUiOfflineModeProperty.ToSettable property) {
        return property.toSettable(this::doCommand);
    }
}
