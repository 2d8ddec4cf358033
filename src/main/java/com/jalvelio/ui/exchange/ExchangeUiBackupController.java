/*
 * Drives the Exchange backup tree in the UI. It loads the model asynchronously and runs include,
 * exclude, forget, remove and clear through the backup service. It keeps the view's busy state and
 * VSS warning current. It subscribes itself to the event bus when constructed: options changes
 * refresh the warning, while selection, settings and backup mode events reset the state model.
 * Commands are skipped while the model is read-only, and each entry's local change is applied only
 * after the service reports success. Requests need setView called first, since their callbacks use
 * the view.
 */
package com.jalvelio.ui.exchange;

import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.InvalidateSelectionEvent;
import com.jalvelio.ui.OptionsChangedEvent;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.backup.BackupModeInitialisationSucceededEvent;
import com.jalvelio.ui.options.events.SettingsRetrievedEvent;
import com.jalvelio.ui.vss.VssUiOfflineModeProperty;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ExchangeUiBackupController implements ExchangeUiController {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeUiBackupController.class);

    private final ExchangeUiBackupService service;
    private final UiPreconditions uiPreconditions;
    private final AsyncRequestService asyncRequestService;

    /**
     * Set by setView and null until then.
     */
    private ExchangeUiView view;
    /**
     * Starts as an empty model, so isReadOnly works before init or loadModel.
     */
    private ExchangeUiModel model = ExchangeUiModel.empty();

    @Autowired
    ExchangeUiBackupController(ExchangeUiBackupService service,
                               UiPreconditions uiPreconditions,
                               AsyncRequestService asyncRequestService,
                               EventBus eventBus) {
        this.service = service;
        this.uiPreconditions = uiPreconditions;
        this.asyncRequestService = asyncRequestService;
        // Registered in the constructor, so the subscribed handlers can receive events once the
        // bean exists; each handler checks it runs on the UI thread.
        eventBus.register(this);
    }

    @Override
    public void setView(ExchangeUiView view) {
        this.view = view;
        // Options are fetched at once, so the VSS warning is right when the view first shows.
        updateOptions();
    }

    @Override
    public void init(ExchangeUiRoot model) {
        // Replaces the model without updating the view, unlike loaded.
        this.model = model;
    }

    private void loaded(ExchangeUiRoot model) {
        this.model = model;
        view.setModel(model);
    }

    @Override
    public void loadModel() {
        // On failure the error is only logged; the current model and view stay as they were.
        asyncRequestService.doRequestForObject(service::getBackupModel, this::loaded, e -> LOGGER.error("Exchange model query failed", e));
    }

    @Override
    public boolean isForgetSupported() {
        return true;
    }

    @Override
    public boolean mayForget(ExchangeUiTreeEntry entry) {
        // Mutable holder the anonymous visitor can set; it starts false and every visit overwrites
        // it.
        AtomicBoolean allowed = new AtomicBoolean();
        entry.accept(new ExchangeUiTreeEntryVisitor() {
            @Override
            public void visit(ExchangeUiRoot data) {
                // The root can never be forgotten.
                allowed.set(false);
            }

            @Override
            public void visit(ExchangeUiServer data) {
                // A server may be forgotten only when its error is OFFLINE; no error or any other
                // error gives false.
                Optional<ExchangeUiServer.Error> error = data.getError();
                allowed.set(error.isPresent() && error.get() == ExchangeUiServer.Error.OFFLINE);
            }

            @Override
            public void visit(ExchangeUiMailboxDatabase data) {
                Optional<ExchangeUiMailboxDatabase.Error> error = data.getError();
                allowed.set(error.isPresent() && error.get() == ExchangeUiMailboxDatabase.Error.OFFLINE);
            }
        });
        return allowed.get();
    }

    @Override
    public void include(ExchangeUiTreeEntry entry) {
        // The service call runs asynchronously; entry::include changes the local tree only if it
        // succeeds.
        doCommand(() -> service.include(entry), entry::include);
    }

    @Override
    public void forget(ExchangeUiTreeEntry entry) {
        doCommand(() -> service.forget(entry), entry::forget);
    }

    @Override
    public void exclude(ExchangeUiTreeEntry entry) {
        doCommand(() -> service.exclude(entry), entry::exclude);
    }

    @Override
    public void remove(ExchangeUiTreeEntry entry) {
        doCommand(() -> service.remove(entry), entry::remove);
    }

    @Override
    public void clear(ExchangeUiTreeEntry entry) {
        doCommand(() -> service.clear(entry), entry::clear);
    }

    @Override
    public void updateOptions() {
        // The warning shows when file VSS is disabled and hides when it is enabled or when the
        // options request fails.
        asyncRequestService.doRequestForObject(service::getOptions,
                options -> view.showWarning(!options.isFileVssEnabled()),
                error -> view.showWarning(false));
    }

    private void resetStateModel() {
        // Reset on the service first, then on the local model, then the view reloads so it redraws
        // from the reset state.
        doCommand(service::resetStateModel, () -> {
            model.resetState();
            view.reload();
        });
    }

    @Subscribe
    public void handleOptionsChanged(OptionsChangedEvent event) {
        uiPreconditions.checkUiThread();
        updateOptions();
    }

    @Subscribe
    public void handleInvalidateSelectionEvent(InvalidateSelectionEvent event) {
        uiPreconditions.checkUiThread();
        resetStateModel();
    }

    @Subscribe
    public void handleSettingsRetrievedEvent(SettingsRetrievedEvent event) {
        uiPreconditions.checkUiThread();
        resetStateModel();
    }

    @Subscribe
    public void handleBackupModeInitialisationSucceededEvent(BackupModeInitialisationSucceededEvent event) {
        uiPreconditions.checkUiThread();
        resetStateModel();
    }

    private boolean isReadOnly() {
        return model.isReadOnly();
    }

    @Override
    public void showContextMenu(int x, int y, ExchangeUiTreeEntry entry) {
        // No context menu in read-only mode, matching the check on commands.
        if (isReadOnly()) {
            return;
        }
        view.showContextMenu(x, y, entry);
    }

    private void doCommand(Runnable command, Runnable successCallback) {
        // Checked before the view goes busy, so a read-only model leaves the view untouched and
        // runs nothing.
        if (isReadOnly()) {
            return;
        }
        // Busy is set before the request and cleared in onSuccess whether or not the command
        // succeeded.
        view.setBusy(true);
        asyncRequestService.doCommand(command, onSuccess(successCallback));
    }

    private Consumer<Boolean> onSuccess(Runnable successCallback) {
        return success -> {
            // A false result skips the local update, but busy is still cleared so the view is not
            // left busy.
            if (success) {
                successCallback.run();
            }
            view.setBusy(false);
        };
    }

    /**
     * Runs a command with no local follow-up on success; used as the runner for the offline mode
     * property.
     */
    private void doCommand(Runnable command) {
        doCommand(command, () -> {});
    }

    @Override
    public VssUiOfflineModeProperty.Settable toSettableOfflineModeProperty(VssUiOfflineModeProperty.ToSettable property) {
        // Changes to the property run through doCommand, so they get the same read-only check and
        // busy handling as the other commands.
        return property.toSettable(this::doCommand);
    }
}
