/*
 * Drives the restore setup dialog. start clears the model, disables Restore and sends two async
 * requests: one loads the setup model and binds it to the view, the other runs a mount check whose
 * result is only logged. restore saves the view, gathers the location tree plus per-backup
 * parameters, and sends them from a SwingWorker. When the worker finishes, the controller either
 * closes the view and posts a RestoreStartedEvent with the task id, or shows the error. The public
 * entry points check for the UI thread, and restore needs a loaded model.
 */
package com.jalvelio.ui.restore.setup;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.tasks.MountCheck;
import com.jalvelio.dto.tasks.RestoreCheckResult;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.restore.MirrorRestoreUIModel;
import com.jalvelio.ui.restore.RestoreStartedEvent;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.EventBus;

import java.sql.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.HttpClientErrorException;

public class RestoreSetupController {

    private static final Logger log = LoggerFactory.getLogger(RestoreSetupController.class);
    private final RestoreSetupView view;
    private final RestoreSetupService service;
    private final EventBus eventBus;
    private final AsyncRequestService requestService;
    /**
     * Set through setAlternateServer. restore reads it without a null check, so it must be set
     * before restore runs.
     */
    private MirrorRestoreUIModel mirrorRestoreUIModel;
    private final UiPreconditions uiPreconditions;
    /**
     * The worker for the current restore; completed clears it once its result has been read.
     */
    private QueueRestoreTaskWorker worker;
    /**
     * Null until the load request succeeds, and restore refuses to run while it is null.
     */
    private RestoreSetupModel model;

    RestoreSetupController(RestoreSetupView view, RestoreSetupService service,
            EventBus eventBus,
            AsyncRequestService requestService,
            UiPreconditions uiPreconditions) {
        this.view = view;
        this.service = service;
        this.eventBus = eventBus;
        this.requestService = requestService;
        this.uiPreconditions = uiPreconditions;
    }

    public void start(BackupInfo backupInfo, BasicSelectionModel selectionModel) {
        uiPreconditions.checkUiThread();
        checkNotNull(backupInfo, "backupInfo");

        log.info("Restore of {} backup {}-{} started", backupInfo.getType(), backupInfo.getPath(),
                Date.from(backupInfo.getDate()));

        // Clearing the model first makes restore fail its state check until the new load arrives,
        // so a model left from an earlier start is never used.
        model = null;
        updateRestoreEnabledState();

        // The two requests are independent, and their callbacks can arrive in either order. The
        // mount check's outcome does not affect the dialog.
        requestService.doRequestForObject(() -> service.load(backupInfo, selectionModel),
                this::loadSucceeded, this::loadFailed);
        requestService.doRequestForObject(() -> service.mountCheck(backupInfo, selectionModel),
                this::restoreCheckSucceeded, this::restoreCheckFailed);
    }

    public void cancel() {
        uiPreconditions.checkUiThread();
        log.info("Restore setup cancelled.");
        view.close();
    }

    public void restore() {
        uiPreconditions.checkUiThread();
        checkState(model != null, "model required");
        // Runs before the parameters are gathered, so whatever the view writes back is included.
        view.save();

        BackupInfo backupInfo = model.getBackupInfo();
        BasicSelectionModel selectionModel = model.getSelectionModel();

        ImmutableList.Builder<RestoreParameter> builder = ImmutableList.builder();
        // The location tree adds "location" and its options; the others add the backup date, type
        // and path and the alternate server. A missing server becomes a null value inside
        // AlternateServerParameter.
        builder.add(
                model.getLocationParameter(),
                new BackupDateParameter(backupInfo.getDate()),
                new BackupTypeParameter(backupInfo.getType()),
                new BackupPathParameter(backupInfo.getPath()),
                new AlternateServerParameter(mirrorRestoreUIModel.getServer().orElse(null))
        );

        log.info("Queuing {} restore task.", backupInfo.getType().value());
        worker = new QueueRestoreTaskWorker(selectionModel, builder.build());
        // The request is sent off the UI thread; SwingWorker calls done back on the event dispatch
        // thread.
        worker.execute();

        // service.save runs as its own async command alongside the worker, and its result is
        // ignored.
        requestService.doCommand(service::save, success -> {
            // nothing
        });
    }

    public void setAlternateServer(MirrorRestoreUIModel mirrorRestoreUIModel) {
        this.mirrorRestoreUIModel = mirrorRestoreUIModel;
    }

    void restoreTargetChanged() {
        updateRestoreEnabledState();
    }

    private void updateRestoreEnabledState() {
        // Enable the "Restore" button if the 'original location' is selected or
        // the restore path is provided.
        view.setRestoreEnabled(view.isOriginalTargetSelected() || !Strings.isNullOrEmpty(view.getRestorePath()));
    }

    private void cancelled() {
        log.info("Queuing restore task cancelled.");
        view.close();
    }

    private void restoreStarted(String taskId) {
        eventBus.post(new RestoreStartedEvent(taskId));
    }

    /**
     * Called from done, so the worker has already finished.
     */
    private void completed() {
        try {
            // Returns the task id at once, or throws the worker's failure wrapped in
            // ExecutionException.
            String taskId = worker.get();
            log.info("Started restore task with task id: " + taskId);
            view.close();
            // The event is posted on a later event-dispatch turn, after view.close has returned.
            SwingUtilities.invokeLater(() -> restoreStarted(taskId));
        } catch (InterruptedException e) {
            // Interrupted while waiting, treat as cancelled.
            cancelled();
        } catch (ExecutionException ex) {
            log.error("Restore task failed", ex);
            Throwable cause = ex.getCause();
            // For an HTTP 4xx error the response body is shown when it is non-empty; an empty or
            // null body falls back to the exception message.
            if (cause instanceof HttpClientErrorException e) {
                String responseBodyAsString = e.getResponseBodyAsString();
                // Got special message
                if (!Strings.isNullOrEmpty(responseBodyAsString)) {
                    view.error(responseBodyAsString);
                } else {
                    view.error(e.getMessage());
                }
            } else {
                // Any other failure shows the cause's message, which can be null.
                view.error(cause.getMessage());
            }
        } finally {
            worker = null;
        }
    }

    /**
     * Binding before display means the dialog opens already filled with the loaded values.
     */
    private void loadSucceeded(RestoreSetupModel model) {
        this.model = model;
        view.bind(model);
        view.display();
    }

    private void loadFailed(Throwable e) {
        log.error("Failed to load default restore setup settings", e);
    }

    private void restoreCheckSucceeded(RestoreCheckResult results) {
        for (MountCheck result : results.getMounts()) {
            // A mount with no issues is logged as "validated"; otherwise only the level of its
            // first issue is logged.
            String value = result.getIssues().isEmpty() ? "validated" : result.getIssues().get(0).getLevel().value();
            log.info("Check result for {}: {}", result.getMountPoint(), value);
        }
    }

    private void restoreCheckFailed(Throwable e) {
        log.error("Failed to perform restore mount check", e);
    }

    /**
     * A SwingWorker can execute only once, so restore creates a new one for each call.
     */
    private class QueueRestoreTaskWorker extends SwingWorker<String, Object> {

        private final BasicSelectionModel selectionModel;
        private final List<RestoreParameter> parameters;

        QueueRestoreTaskWorker(BasicSelectionModel selectionModel, List<RestoreParameter> parameters) {
            this.selectionModel = selectionModel;
            this.parameters = parameters;
        }

        @Override
        protected String doInBackground() throws Exception {
            // If cancellation came before the background work began, it returns at once and done
            // takes the cancelled branch.
            if (isCancelled()) {
                return null;
            }
            try {
                // Any failure is logged at debug level and rethrown, and it reaches completed as
                // an ExecutionException.
                return service.restore(selectionModel, parameters);
            } catch (Throwable t) {
                log.debug("Failed to send restore command", t);
                throw t;
            }
        }

        @Override
        protected void done() {
            // A cancelled worker closes the view without calling get, which would throw
            // CancellationException.
            if (isCancelled()) {
                cancelled();
            } else {
                completed();
            }
        }
    }
}
