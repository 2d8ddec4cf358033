/*
 * Mediates between the system state tree view and the backup service. User actions on tree entries
 * run as background commands through the async request service; on success the same action is
 * applied to the local entry, so the tree updates without a reload. Event bus notifications
 * refresh the VSS warning or reset the state model, and each handler first checks that it runs on
 * the UI thread. The view must be set before any command, option refresh or model load, because
 * their callbacks call it directly. A read-only model blocks commands and context menus.
 */
package com.jalvelio.ui.systemstate;

import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.InvalidateSelectionEvent;
import com.jalvelio.ui.OptionsChangedEvent;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.backup.BackupModeInitialisationSucceededEvent;
import com.jalvelio.ui.options.events.SettingsRetrievedEvent;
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
class SystemStateUiBackupController implements SystemStateUiController {

  private static final Logger LOGGER = LoggerFactory.getLogger(SystemStateUiBackupController.class);

  private final SystemStateUiBackupService service;
  private final UiPreconditions uiPreconditions;
  private final AsyncRequestService asyncRequestService;
  private final TelemetryOperations telemetry;

  /**
   * Null until setView is called; every callback that updates the screen dereferences it.
   */
  private SystemStateUiView view;

  /**
   * Starts as an empty model so isReadOnly has an object to ask before init or a load; replaced by
   * init and by each successful load.
   */
  private SystemStateUiModel model;

  @Autowired
  SystemStateUiBackupController(
      SystemStateUiBackupService service,
      UiPreconditions uiPreconditions,
      AsyncRequestService asyncRequestService,
      EventBus eventBus,
      TelemetryOperations telemetry) {
    this.model = SystemStateUiModel.empty();
    this.service = service;
    this.uiPreconditions = uiPreconditions;
    this.asyncRequestService = asyncRequestService;
    this.telemetry = telemetry;
    // Registers this instance so the @Subscribe handlers below receive bus events from
    // construction on.
    eventBus.register(this);
  }

  @Override
  public void setView(SystemStateUiView view) {
    this.view = view;
    // Refreshes the VSS warning as soon as the view exists, since the view is where the result is
    // shown.
    updateOptions();
  }

  @Override
  public void init(SystemStateUiRoot model) {
    this.model = model;
  }

  /**
   * Success callback for loadModel: stores the fetched root so read-only checks use it, then hands
   * it to the view.
   */
  private void loaded(SystemStateUiRoot model) {
    this.model = model;
    view.setModel(model);
  }

  @Override
  public void loadModel() {
    // The fetch runs off the UI thread, as the service requires; a failure is only logged, leaving
    // the current model and view unchanged.
    asyncRequestService.doRequestForObject(
        service::getBackupModel,
        this::loaded,
        e -> LOGGER.error("System state model query failed", e));
  }

  @Override
  public boolean isForgetSupported() {
    return true;
  }

  @Override
  public boolean mayForget(SystemStateUiTreeEntry entry) {
    // AtomicBoolean lets the anonymous visitor set a result that this method reads back; it starts
    // false, and only the writer branch can set it true.
    AtomicBoolean allowed = new AtomicBoolean();
    entry.accept(
        new SystemStateUiTreeEntryVisitor() {

          @Override
          public void visit(SystemStateUiRoot root) {
            allowed.set(false);
          }

          @Override
          public void visit(SystemStateUiWriter writer) {
            Optional<SystemStateUiWriter.Error> error = writer.getError();

            // Only a writer whose error is OFFLINE may be forgotten; a writer with no error or a
            // different error returns false.
            allowed.set(error.isPresent() && (error.get() == SystemStateUiWriter.Error.OFFLINE));
          }
        });

    return allowed.get();
  }

  @Override
  public void include(SystemStateUiTreeEntry entry) {
    // The service call runs in the background; entry::include changes the local tree only after
    // the command reports success.
    doCommand(
        () -> service.include(entry),
        entry::include);
    // Telemetry is recorded once doCommand returns, including when the read-only check skipped the
    // command.
    telemetry.trackEvent("systemState include");
  }

  @Override
  public void forget(SystemStateUiTreeEntry entry) {
    doCommand(
        () -> service.forget(entry),
        entry::forget);
    telemetry.trackEvent("systemState forget");
  }

  @Override
  public void exclude(SystemStateUiTreeEntry entry) {
    doCommand(
        () -> service.exclude(entry),
        entry::exclude);
    telemetry.trackEvent("systemState exclude");
  }

  @Override
  public void remove(SystemStateUiTreeEntry entry) {
    doCommand(
        () -> service.remove(entry),
        entry::remove);
    telemetry.trackEvent("systemState remove");
  }

  @Override
  public void clear(SystemStateUiTreeEntry entry) {
    doCommand(
        () -> service.clear(entry),
        entry::clear);
    telemetry.trackEvent("systemState clear");
  }

  private void updateOptions() {
    // The warning is shown when file VSS is disabled; if reading the options fails, the warning is
    // hidden.
    asyncRequestService.doRequestForObject(
        service::getOptions,
        options -> view.showVssWarning(!options.isFileVssEnabled()),
        error -> view.showVssWarning(false));
  }

  private void resetStateModel() {
    // Resets the selection state through the service first, then on success clears cached state in
    // the local model and reloads the view.
    doCommand(
        service::resetStateModel,
        () -> {
          model.resetState();
          view.reload();
        });
  }

  @Subscribe
  public void handleOptionsChanged(OptionsChangedEvent event) {
    // Fails fast if the bus delivered the event off the UI thread, since the handler leads to view
    // updates.
    uiPreconditions.checkUiThread();
    updateOptions();
  }

  @Subscribe
  public void handleInvalidateSelectionEvent(InvalidateSelectionEvent event) {
    uiPreconditions.checkUiThread();
    // An invalidated selection, retrieved settings and a completed backup-mode initialisation all
    // lead to the same state-model reset.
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
  public void showContextMenu(int x, int y, SystemStateUiTreeEntry entry) {

    // A read-only model suppresses the context menu, so no entry action can be started from it.
    if (isReadOnly()) {
      return;
    }

    view.showContextMenu(x, y, entry);
  }

  private void doCommand(Runnable command, Runnable successCallback) {

    // In a read-only model every command is a no-op, and the busy flag is not touched.
    if (isReadOnly()) {
      return;
    }

    // Marks the view busy before dispatch; onSuccess clears it whether the command reports success
    // or failure.
    view.setBusy(true);
    asyncRequestService.doCommand(command, onSuccess(successCallback));
  }

  /**
   * Wraps the callback so the local change runs only when the command reports true, while the busy
   * flag is cleared for either result.
   */
  private Consumer<Boolean> onSuccess(Runnable successCallback) {
    return success -> {
      if (success) {
        successCallback.run();
      }
      view.setBusy(false);
    };
  }
}
