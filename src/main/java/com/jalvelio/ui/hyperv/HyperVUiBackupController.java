/*
 * Links the Hyper-V backup view to the backup service. The model is loaded asynchronously and
 * pushed to the view. User commands run through AsyncRequestService while the view shows busy, and
 * the local tree entry changes only if the command reports success; telemetry records each
 * request. Through the event bus, an options change refreshes the VSS warning, while selection
 * invalidation, retrieved settings and successful backup mode setup reset the state model. A
 * read-only model blocks commands and the context menu. Callbacks use view, so setView must come
 * before loadModel and the commands.
 */
package com.jalvelio.ui.hyperv;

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
public class HyperVUiBackupController implements HyperVUiController {
    private static final Logger LOGGER = LoggerFactory.getLogger(HyperVUiBackupController.class);
    private final HyperVUiBackupService service;
    private final UiPreconditions uiPreconditions;
    private final AsyncRequestService asyncRequestService;
    private final TelemetryOperations telemetry;
    private HyperVUiView view;
    /**
     * Starts from an empty model, so isReadOnly has a model to ask before init or loadModel
     * supplies one.
     */
    private HyperVUiModel model = HyperVUiModel.empty();

    @Autowired
    public HyperVUiBackupController(HyperVUiBackupService service, UiPreconditions uiPreconditions, AsyncRequestService asyncRequestService,
                                    EventBus eventBus, TelemetryOperations telemetry) {
        this.service = service;
        this.uiPreconditions = uiPreconditions;
        this.asyncRequestService = asyncRequestService;
        this.telemetry = telemetry;

        // Registers the @Subscribe handlers below with the bus.
        eventBus.register(this);
    }

    @Override
    public void setView(HyperVUiView view) {
        this.view = view;
        // Fetches options as soon as the view exists, because the options callbacks write to the
        // view.
        updateOptions();
    }

    @Override
    public void init(HyperVUiRoot model) {
        // Unlike loaded, only stores the model and does not push it to the view.
        this.model = model;
    }

    private void loaded(HyperVUiRoot model) {
        this.model = model;
        view.setModel(model);
    }

    @Override
    public void loadModel() {
        // On failure the error is only logged; the current model and view stay as they were.
        asyncRequestService.doRequestForObject(service::getBackupModel, this::loaded, e -> LOGGER.error("Hyper-V model query failed", e));
    }

    @Override
    public boolean isForgetSupported() {
        return true;
    }

    @Override
    public boolean mayForget(HyperVUiTreeEntry entry) {
        // A holder lets the anonymous visitor set the result; it stays false unless a visit sets
        // it.
        AtomicBoolean allowed = new AtomicBoolean();

        entry.accept(new HyperVUiTreeEntryVisitor() {
            @Override
            public void visit(HyperVUiRoot root) {
                // The root can never be forgotten; each other kind of entry may be forgotten only
                // while its error is OFFLINE.
                allowed.set(false);
            }

            @Override
            public void visit(HyperVUiServer server) {
                Optional<HyperVUiServer.Error> error = server.getError();
                allowed.set(error.isPresent() && error.get() == HyperVUiServer.Error.OFFLINE);
            }

            @Override
            public void visit(HyperVUiHost host) {
                Optional<HyperVUiHost.Error> error = host.getError();
                allowed.set(error.isPresent() && error.get() == HyperVUiHost.Error.OFFLINE);
            }

            @Override
            public void visit(HyperVUiVirtualMachine vm) {
                Optional<HyperVUiVirtualMachine.Error> error = vm.getError();
                allowed.set(error.isPresent() && error.get() == HyperVUiVirtualMachine.Error.OFFLINE);
            }
        });

        return allowed.get();
    }

    @Override
    public void include(HyperVUiTreeEntry entry) {
        // The entry's own include runs only after the service call succeeds.
        doCommand(() -> service.include(entry), entry::include);
        // The event is tracked when the command is requested, whatever the outcome or read-only
        // state.
        telemetry.trackEvent("hyperV include");
    }

    @Override
    public void exclude(HyperVUiTreeEntry entry) {
        doCommand(() -> service.exclude(entry), entry::exclude);
        telemetry.trackEvent("hyperV exclude");
    }

    @Override
    public void remove(HyperVUiTreeEntry entry) {
        doCommand(() -> service.remove(entry), entry::remove);
        telemetry.trackEvent("hyperV remove");
    }

    @Override
    public void forget(HyperVUiTreeEntry entry) {
        doCommand(() -> service.forget(entry), entry::forget);
        telemetry.trackEvent("hyperV forget");
    }

    @Override
    public void clear(HyperVUiTreeEntry entry) {
        doCommand(() -> service.clear(entry), entry::clear);
        telemetry.trackEvent("hyperV clear");
    }

    @Override
    public void updateOptions() {
        asyncRequestService.doRequestForObject(
                service::getOptions,
                options -> view.showWarning(!options.isFileVssEnabled()),
                error -> view.showWarning(false)
        );
    }

    private void resetStateModel() {
        // The backend resets first; the local state reset and view reload run only on success.
        doCommand(service::resetStateModel, () -> {
            model.resetState();
            view.reload();
        });
    }

    @Subscribe
    public void handleOptionsChanged(OptionsChangedEvent event) {
        // Handlers must run on the UI thread, because they start view updates.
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
    public void showContextMenu(int x, int y, HyperVUiTreeEntry entry) {
        // Read-only models get no context menu.
        if (isReadOnly()) {
            return;
        }
        view.showContextMenu(x, y, entry);
    }

    private void doCommand(Runnable command, Runnable successCallback) {
        // Returns before setBusy, so a read-only model leaves the view untouched.
        if (isReadOnly()) {
            return;
        }
        view.setBusy(true);
        asyncRequestService.doCommand(command, onSuccess(successCallback));
    }

    private Consumer<Boolean> onSuccess(Runnable successCallback) {
        return success -> {
            // The success callback runs before busy is cleared, and busy is cleared on failure as
            // well.
            if (success) {
                successCallback.run();
            }
            view.setBusy(false);
        };
    }

    /**
     * Overload for commands that need no local change after success.
     */
    private void doCommand(Runnable command) {
        doCommand(command, () -> {
        });
    }

    @Override
    public VssUiOfflineModeProperty.Settable toSettableOfflineModeProperty(VssUiOfflineModeProperty.ToSettable property) {
        // Passes the command-only doCommand, so property changes get the same read-only check and
        // busy handling.
        return property.toSettable(this::doCommand);
    }
}
