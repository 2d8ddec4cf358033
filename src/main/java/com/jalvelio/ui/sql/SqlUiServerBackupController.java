/*
 * Spring component that drives the SQL Server backup view: it loads the tree model off the UI
 * thread, forwards selection edits to the backup service, and updates the local tree only after
 * the service command reports success. The constructor registers it on the event bus.
 * Options-changed events re-query options, while invalidation, settings and backup-mode events
 * reset the selection state. The view is used without a null check, so setView must come before
 * loading or any command. Read-only models ignore commands and context menus, and each edit
 * records a telemetry event.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.InvalidateSelectionEvent;
import com.jalvelio.ui.OptionsChangedEvent;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.backup.BackupModeInitialisationSucceededEvent;
import com.jalvelio.ui.options.events.SettingsRetrievedEvent;
import com.jalvelio.ui.vss.VssUiOfflineModeProperty;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.talrotro.telemetry.TelemetryOperations;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SqlUiServerBackupController implements SqlUiServerController {

    private static final Logger LOGGER = LoggerFactory.getLogger(SqlUiServerBackupController.class);

    private final SqlUiServerBackupService service;
    private final UiPreconditions uiPreconditions;
    private final AsyncRequestService asyncRequestService;
    private final TelemetryOperations telemetry;
    private SqlUiView view;
    /**
     * Starts as an empty model, so the read-only checks work before init or a load has supplied a
     * root.
     */
    private SqlUiModel model = SqlUiModel.empty();

    @Autowired
    public SqlUiServerBackupController(SqlUiServerBackupService service, UiPreconditions uiPreconditions, AsyncRequestService asyncRequestService, EventBus eventBus, TelemetryOperations telemetry) {
        this.service = service;
        this.uiPreconditions = uiPreconditions;
        this.asyncRequestService = asyncRequestService;
        this.telemetry = telemetry;
        eventBus.register(this);
    }

    @Override
    public void setView(SqlUiView view) {
        this.view = view;
        // Setting the view starts an options query right away, so the warning reflects the current
        // settings.
        updateOptions();
    }

    @Override
    public void init(SqlUiRoot model) {
        // Only stores the model; unlike loaded, it does not push the model to the view.
        this.model = model;
    }

    private void loaded(SqlUiRoot model) {
        this.model = model;
        // Success callback of the async load; the service has already reset its state model for
        // this root.
        view.setModel(model);
    }

    @Override
    public void loadModel() {
        // A failed query is only logged, and the view keeps whatever model it had.
        asyncRequestService.doRequestForObject(service::getBackupModel,this::loaded,e -> LOGGER.error("SQL Server model query failed",e));
    }

    @Override
    public boolean isForgetSupported() {
        return true;
    }

    @Override
    public boolean mayForget(SqlUiTreeEntry entry) {
        // Starts false, and exactly one visit sets it. The root is never forgettable; other nodes
        // only when their error is OFFLINE. For example, a server with UNKNOWN or no error gives
        // false.
        AtomicBoolean allowed = new AtomicBoolean();
        entry.accept(new SqlUiTreeEntryVisitor() {
            @Override
            public void visit(SqlUiRoot root) {
                allowed.set(false);
            }

            @Override
            public void visit(SqlUiServer server) {
                Optional<SqlUiServer.Error> error = server.getError();
                allowed.set(error.isPresent() && error.get() == SqlUiServer.Error.OFFLINE);
            }

            @Override
            public void visit(SqlUiInstance instance) {
                Optional<SqlUiInstance.Error> error = instance.getError();
                allowed.set(error.isPresent() && error.get() == SqlUiInstance.Error.OFFLINE);
            }

            @Override
            public void visit(SqlUiDatabase database) {
                Optional<SqlUiDatabase.Error> error = database.getError();
                allowed.set(error.isPresent() && error.get() == SqlUiDatabase.Error.OFFLINE);
            }
        });
        return allowed.get();
    }

    //forget is only available for nodes of type offline
    @Override
    public void forget(SqlUiTreeEntry entry) {
        // The service call runs first and entry::forget runs only on success. The telemetry event
        // is recorded right away, even when doCommand returns early for a read-only model.
        doCommand(() -> service.forget(entry),entry::forget);
        telemetry.trackEvent("sql forget");
    }

    @Override
    public void include(SqlUiTreeEntry entry) {
        doCommand(() -> service.include(entry),entry::include);
        telemetry.trackEvent("sql include");
    }

    @Override
    public void exclude(SqlUiTreeEntry entry) {
        doCommand(() -> service.exclude(entry),entry::exclude);
        telemetry.trackEvent("sql exclude");
    }

    @Override
    public void remove(SqlUiTreeEntry entry) {
        doCommand(() -> service.remove(entry), entry::remove);
        telemetry.trackEvent("sql remove");
    }

    @Override
    public void clear(SqlUiTreeEntry entry) {
        doCommand(() -> service.clear(entry), entry::clear);
        telemetry.trackEvent("sql clear");
    }

    @Override
    public void updateOptions() {
        // The warning is shown when file VSS is disabled and hidden if the options query fails.
        asyncRequestService.doRequestForObject(service::getOptions, o -> view.showWarning(!o.isFileVssEnabled()), t -> view.showWarning(false));
    }

    private void resetStateModel() {
        // The service resets the shared state model; on success the local cached rules are dropped
        // and the view reloads to show them.
        doCommand(service::resetStateModel,() -> {
            model.resetState();
            view.reload();
        });
    }

    @Subscribe
    public void handleOptionsChanged(OptionsChangedEvent event) {
        // Handlers touch the view, so each one first checks that it runs on the UI thread.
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

    @Override
    public void showContextMenu(int x, int y, SqlUiTreeEntry entry) {
        // A read-only model gets no context menu, matching doCommand, which ignores edits.
        if(model.isReadOnly()) {
            return;
        }
        view.showContextMenu(x,y,entry);
    }

    private void doCommand(Runnable command, Runnable successCallback) {
        if(model.isReadOnly()) {
            return;
        }
        // The view is marked busy before dispatch, and onSuccess clears the flag whatever the
        // outcome.
        view.setBusy(true);
        asyncRequestService.doCommand(command,onSuccess(successCallback));
    }

    private Consumer<Boolean> onSuccess(Runnable successCallback) {
        return success -> {
            // On failure the local tree is left unchanged, but busy is still cleared.
            if(success) {
                successCallback.run();
            }
            view.setBusy(false);
        };
    }

    /**
     * Command with a no-op success callback, used for offline-mode property writes.
     */
    private void doCommand(Runnable command) {
        doCommand(command,() -> {
        });
    }

    @Override
    public VssUiOfflineModeProperty.Settable toSettableOfflineModeProperty(VssUiOfflineModeProperty.ToSettable property) {
        // The property's writes run through doCommand, so a read-only model ignores them and the
        // view is busy while they run.
        return property.toSettable(this::doCommand);
    }
}
