/*
 * Drives the system-state tree during restore. It holds the current model and forwards include,
 * exclude, remove and clear to tree entries unless the model is read-only. It also keeps the
 * view's reboot warning in step with the host status. reset needs setView to have run, because it
 * builds a new root through the restore service, pushes it to the view and then starts an
 * asynchronous options request that marks the view busy until a callback runs. A completed
 * restore, received through the event bus, triggers the same reboot check.
 */
package com.jalvelio.ui.systemstate;

import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.web.BackupInfoExtended;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.restore.progress.RestoreCompletedEvent;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class SystemStateUiRestoreController implements SystemStateUiController {
    private static final Logger LOGGER = LoggerFactory.getLogger(SystemStateUiRestoreController.class);

    private final SystemStateUiRestoreService service;
    private final AsyncRequestService asyncRequestService;
    private SystemStateUiModel model;
    private SystemStateUiView view;

    @Autowired
    SystemStateUiRestoreController(
            SystemStateUiRestoreService service,
            AsyncRequestService asyncRequestService,
            EventBus eventBus
    ) {
        // Starts with the read-only empty model, so commands and the context menu are ignored
        // until init or reset installs a real root.
        this.model = SystemStateUiModel.empty();
        this.service = service;
        this.asyncRequestService = asyncRequestService;
        eventBus.register(this);
    }

    @Override
    public void setView(SystemStateUiView view) {
        this.view = view;
    }

    @Override
    public void init(SystemStateUiRoot model) {
        this.model = model;
    }

    @Override
    public void loadModel() {
        // The cast requires init or reset to have installed a SystemStateUiRoot first.
        view.setModel((SystemStateUiRoot) model);
    }

    /**
     * dataModel and view are checked up front; the service also replaces its selection editor
     * here, so getSelectionModel afterwards reflects the newly loaded backup.
     */
    public void reset(BackupInfo backupInfo, BackupInfoExtended dataModel) {
        Preconditions.checkNotNull(dataModel, "dataModel");
        Preconditions.checkNotNull(view, "view");
        SystemStateUiRoot root = service.getBackupModel(backupInfo, dataModel);
        model = root;
        view.setModel(root);
        updateRebootRequired();
    }

    private void updateRebootRequired() {
        // service.getOptions checks that it runs on a background thread, so it is passed as a
        // supplier to the async service instead of being called here.
        doRequestForObject(service::getOptions,
            options -> view.showRebootWarning(options.isRebootRequired()),
            failure -> LOGGER.error("Could not get options", failure));
    }

    @Override
    public boolean isForgetSupported() {
        return false;
    }

    @Override
    public boolean mayForget(SystemStateUiTreeEntry entry) {
        return false;
    }

    @Override
    public void include(SystemStateUiTreeEntry entry) {
        doCommand(entry::include);
    }

    @Override
    public void exclude(SystemStateUiTreeEntry entry) {
        doCommand(entry::exclude);
    }

    @Override
    public void remove(SystemStateUiTreeEntry entry) {
        doCommand(entry::remove);
    }

    @Override
    public void clear(SystemStateUiTreeEntry entry) {
        doCommand(entry::clear);
    }

    @Override
    public void forget(SystemStateUiTreeEntry entry) {
        throw new UnsupportedOperationException();
    }

    public BasicSelectionModel getSelectionModel() {
        return service.getSelectionModel();
    }

    /**
     * Asks the service using the current model's writers; with the empty model there are no
     * children, so the answer is false.
     */
    boolean anyRestorableWritersSelected() {
        return service.anyRestorableWriterSelected(model.getChildren());
    }

    private boolean isReadOnly() {
        return model.isReadOnly();
    }

    @Override
    public void showContextMenu(int x, int y, SystemStateUiTreeEntry entry) {
        if (isReadOnly()) {
            return;
        }

        view.showContextMenu(x, y, entry);
    }

    /**
     * Every tree edit passes through here, so a read-only backup silently drops include, exclude,
     * remove and clear.
     */
    private void doCommand(Runnable command) {
        if (isReadOnly()) {
            return;
        }

        command.run();
    }

    private <T> void doRequestForObject(
            Supplier<T> request,
            Consumer<T> successCallback,
            Consumer<Throwable> failureHandler
    ) {
        // Busy is set before the request so the popup menu disables its items; both the success
        // and the failure callbacks are wrapped so busy is cleared in either case.
        view.setBusy(true);
        asyncRequestService.doRequestForObject(request, onResponseForObject(successCallback), onResponseForObject(failureHandler));
    }

    private <T> Consumer<T> onResponseForObject(Consumer<T> consumer) {
        return response -> {
            // finally clears busy even if the callback throws, so a failing view update cannot
            // leave the UI stuck busy.
            try {
                consumer.accept(response);
            } finally {
                view.setBusy(false);
            }
        };
    }

    @Subscribe
    private void handleRestoreCompletedEvent(RestoreCompletedEvent event) {
        updateRebootRequired();
    }
}
