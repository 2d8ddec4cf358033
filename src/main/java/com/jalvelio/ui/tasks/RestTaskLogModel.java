/*
 * Loads the log of one task from the REST service in pages on a background request, filters
 * entries by a minimum level and shows them in one LogListModel shared by every JList passed to
 * addView. load stores the tracking id in the synchronized ContentSupplier, whose get runs through
 * AsyncRequestService; the result goes to loadLogEntries and then the success handler, while a
 * failure appends a WARN entry and runs the failure handler. Both callbacks check that they run on
 * the UI thread, and the configuration methods return this for chaining.
 */
package com.jalvelio.ui.tasks;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.TaskLogEntry;
import com.jalvelio.dto.tasks.TaskLogLevel;
import com.jalvelio.dto.tasks.TaskLogPage;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.log.LogListModel;
import com.google.common.util.concurrent.Runnables;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JList;

public class RestTaskLogModel implements TaskLogModel {

    /**
     * Page size sent to the server, and also the test for the last page: a shorter page ends the
     * fetch.
     */
    private static final int DEFAULT_LOG_BATCH_LIMIT = 100;

    private final ContentSupplier logContentSupplier;
    private final StringResource stringResource;
    private final RestService restService;
    private final AsyncRequestService asyncRequestService;
    private final UiPreconditions uiPreconditions;

    /**
     * Entries accumulate across loads unless the result is empty or clearViewBeforeLoad was set.
     */
    private LogListModel<TaskLogModelEntry> logModel = new LogListModel<>();
    private TaskLogLevel taskLogLevel = TaskLogLevel.INFO;
    private Runnable loadFailedHandler = Runnables.doNothing();
    /**
     * Once switched on by clearViewBeforeLoad it is never switched off again.
     */
    private boolean clearViewBeforeLoad = false;

    public RestTaskLogModel(StringResource stringResource, RestService restService,
                            AsyncRequestService asyncRequestService, UiPreconditions uiPreconditions) {
        this.stringResource = stringResource;
        this.restService = restService;
        this.asyncRequestService = asyncRequestService;
        this.uiPreconditions = uiPreconditions;
        this.logContentSupplier = new ContentSupplier();
    }

    /**
     * The tracking id is set by load on the calling thread and read by get on the request thread,
     * hence the synchronized accessors.
     */
    private class ContentSupplier implements Supplier<List<TaskLogEntry>> {
        private String taskTrackingID = null;

        synchronized void setTaskTrackingID(String trackingID) {
            this.taskTrackingID = trackingID;
        }

        synchronized String getTaskTrackingID() {
            return this.taskTrackingID;
        }

        @Override
        public List<TaskLogEntry> get() {
            // Read once so every page of one fetch uses the same id even if load is called again
            // meanwhile.
            String taskTrackingID = getTaskTrackingID();
            int nextLogEntryIndex = 0;
            List<TaskLogEntry> entryList = new ArrayList<>();
            // Paging example: the first page returns 100 entries ending at index 99, so the next
            // request starts from 100; if that returns 37 entries they are added and the loop
            // stops, 137 in total. A full page followed by an empty one ends on the empty check.
            TaskLogPage logs = getTaskLogMessages(taskTrackingID, nextLogEntryIndex);
            while(!logs.getEntries().isEmpty()) {
                entryList.addAll(logs.getEntries());
                if (logs.getEntries().size() != DEFAULT_LOG_BATCH_LIMIT) {
                    // there can't be more data to fetch (didn't get more than
                    // limit back)
                    break;
                }
                // The next start comes from the server's last entry index rather than a count of
                // entries received.
                nextLogEntryIndex = logs.getLastEntryIndex() + 1;
                logs = getTaskLogMessages(taskTrackingID, nextLogEntryIndex);
            }
            return entryList;
        }

        private TaskLogPage getTaskLogMessages(String taskTrackingID, int entryIndex) {
            // The current level is sent so the server filters too; loadLogEntries filters again on
            // the client.
            return restService.getForObject("tasks/{taskID}/logs?level={level}&from={from}&limit={limit}",
                    TaskLogPage.class,
                    taskTrackingID,
                    taskLogLevel,
                    entryIndex,
                    DEFAULT_LOG_BATCH_LIMIT);
        }
    }

    @Override
    public TaskLogModel whenLoadingFailed(Runnable loadFailedHandler) {
        // A null handler becomes a no-op, so loadFailed can run it without a null check.
        this.loadFailedHandler = loadFailedHandler == null ? Runnables.doNothing() : loadFailedHandler;
        return this;
    }

    @Override
    public TaskLogModel setTaskLogLevel(TaskLogLevel taskLogLevel) {
        this.taskLogLevel = taskLogLevel;
        return this;
    }

    @Override
    public TaskLogModel clearViewBeforeLoad() {
        this.clearViewBeforeLoad = true;
        return this;
    }

    @Override
    public boolean hasLogEntries() {
        return logModel.getSize() > 0;
    }

    @Override
    public void addView(JList<TaskLogModelEntry> logList) {
        logList.setModel(logModel);
    }

    @Override
    public void loadLogEntries(List<TaskLogEntry> entryList) {
        // An empty result always clears the view, whatever the flag; a non-empty one appends
        // unless clearViewBeforeLoad is set.
        if (entryList.isEmpty()) {
            logModel.removeAllElements();
        } else {
            if (clearViewBeforeLoad) {
                logModel.removeAllElements();
            }
            // Entries are added with addFast and updateAll is called once after the whole batch.
            entryList.stream().filter(this::entryLevelSupported).forEach(this::addEntryToModel);
        }
        logModel.updateAll();
    }

    @Override
    public void load(String trackingId, Runnable loadSucceededHandler) {
        logContentSupplier.setTaskTrackingID(trackingId);
        // The same supplier instance serves every load on this model.
        asyncRequestService.doRequestForObject(logContentSupplier,
                logContentConsumer(loadSucceededHandler), this::loadFailed);
    }

    private Consumer<List<TaskLogEntry>> logContentConsumer(Runnable loadSucceededHandler) {
        return (entryList) -> {
            uiPreconditions.checkUiThread();
            loadLogEntries(entryList);
            loadSucceededHandler.run();
        };
    }

    private void addEntryToModel(TaskLogEntry taskLogEntry) {
        logModel.addFast(new TaskLogModelEntry(stringResource, taskLogEntry));
    }

    /**
     * Log messages are separated into several groups by their level. The higher the level
     * is, the more important the entry is.
     * @param taskLogEntry the entry to check
     * @return true if the entry's level is at least the current task log level, otherwise false.
     */
    private boolean entryLevelSupported(TaskLogEntry taskLogEntry) {
        // Compares enum ordinals: for example, an entry whose level ordinal is 2 passes when the
        // current level's ordinal is 1 or 2, but not when it is 3.
        return taskLogEntry.getLevel().ordinal() >= taskLogLevel.ordinal();
    }

    private void logLoadFailure(Throwable e) {
        String message = stringResource.format("ui.rest.task.log.model.load.failed.0",
                e.getLocalizedMessage());
        // The failure message is appended as a WARN entry without the level filter and without
        // clearing earlier entries.
        addEntryToModel(TaskLogEntry.create(TaskLogLevel.WARN, message));
        logModel.updateAll();
    }

    private void loadFailed(Throwable e) {
        uiPreconditions.checkUiThread();
        logLoadFailure(e);
        loadFailedHandler.run();
    }
}
