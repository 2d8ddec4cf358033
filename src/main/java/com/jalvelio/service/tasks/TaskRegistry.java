/*
 * queue() stores an Entry under a generated id and hands run() to a cached thread pool. run()
 * records the task's status around execute() and publishes the result, or an error result built
 * from a RuntimeException, then trims old finished entries. The map is shared by request threads
 * and task threads and is only touched while holding its own lock. Entry fields are volatile so
 * readers see what the task thread wrote. A non-null result is what marks a task finished, both
 * for getStatus and for trimming.
 */
package com.jalvelio.service.tasks;

import com.jalvelio.common.CancellationSource;
import com.jalvelio.dto.tasks.TaskErrorResult;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatus;
import com.jalvelio.dto.tasks.TaskStatusList;
import com.jalvelio.dto.tasks.TaskStatusListEntry;
import com.jalvelio.dto.tasks.TaskStatusType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * The service's tasks by id: each queued task runs on its own thread, and its status, result and
 * log stay readable until the list of finished tasks grows past {@link #FINISHED_KEPT}.
 * Ids are the task name, a dash and a unique part ("BackupTask-…"): the UI picks the controller
 * for a task by the part before the first dash.
 */
@Component
public class TaskRegistry {

    private static final Logger LOGGER = LoggerFactory.getLogger(TaskRegistry.class);
    static final int FINISHED_KEPT = 50;

    /**
     * Insertion order lets trimming drop the earliest-queued finished tasks first and keeps the
     * status list in queue order.
     */
    private final Map<String, Entry> tasks = new LinkedHashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private static class Entry {
        private final Task task;
        private final TaskLog log;
        /**
         * Written on the executor thread and read by request threads; stays null while the task
         * runs.
         */
        private volatile TaskResult result;
        private volatile TaskStatus lastStatus;

        Entry(Task task, TaskLog log) {
            this.task = task;
            this.log = log;
        }
    }

    @ResponseStatus(HttpStatus.NOT_FOUND)
    public static class TaskNotFoundException extends RuntimeException {
        TaskNotFoundException(String id) {
            super("No task " + id);
        }
    }

    /**
     * Creates the task from the builder and starts it; answers its id.
     */
    public String queue(String taskName, SimpleTaskBuilderFactory.Builder builder) {
        String id = taskName + "-" + UUID.randomUUID();
        // The memory log is taken from the builder's log configuration now, so getLog works before
        // the task starts.
        Entry entry = new Entry(builder.create(), builder.getTaskLogConfiguration().getMemoryLog());
        // The id is registered before the task is submitted, so a status request right after
        // queue() finds it.
        synchronized (tasks) {
            tasks.put(id, entry);
        }
        executor.execute(() -> run(id, entry));
        return id;
    }

    private void run(String id, Entry entry) {
        try {
            // Recorded before execute() so an entry whose execute() throws still keeps the status
            // from before the call.
            entry.lastStatus = entry.task.getTaskStatus();
            TaskResult result = entry.task.execute();
            entry.lastStatus = entry.task.getTaskStatus();
            // The result is written after lastStatus. Since getStatus reads result first, seeing a
            // result guarantees it also sees the final lastStatus.
            entry.result = result;
        } catch (RuntimeException e) {
            LOGGER.error("Task {} ended abnormally", id, e);
            TaskResult result = new TaskResult();
            TaskErrorResult error = new TaskErrorResult();
            error.setExitCode(22);
            error.setMessage(e.getMessage());
            result.setError(error);
            entry.result = result;
        } finally {
            // Runs after every finish, failed ones included, so trimming happens only when a task
            // ends.
            forgetOldFinished();
        }
    }

    private void forgetOldFinished() {
        synchronized (tasks) {
            // Example with FINISHED_KEPT 50: 52 finished and 3 running entries give finished = 52.
            // The loop removes the two earliest finished entries and skips the running ones it
            // passes.
            long finished = tasks.values().stream().filter(e -> e.result != null).count();
            var it = tasks.values().iterator();
            while (finished > FINISHED_KEPT && it.hasNext()) {
                if (it.next().result != null) {
                    it.remove();
                    finished--;
                }
            }
        }
    }

    /**
     * The annotation on TaskNotFoundException makes an unknown or trimmed id answer HTTP 404.
     */
    private Entry get(String id) {
        synchronized (tasks) {
            Entry entry = tasks.get(id);
            if (entry == null) {
                throw new TaskNotFoundException(id);
            }
            return entry;
        }
    }

    public TaskStatus getStatus(String id) {
        Entry entry = get(id);
        if (entry.result == null) {
            // Still running: the live status straight from the task.
            return entry.task.getTaskStatus();
        }
        // Finished: the last status the task gave, marked completed.
        TaskStatus status = new TaskStatus();
        status.setType(TaskStatusType.COMPLETED);
        // The value is null when no status was ever recorded for the task.
        status.setValue(entry.lastStatus == null ? null : entry.lastStatus.getValue());
        return status;
    }

    /**
     * The result of a finished task; empty while it runs.
     */
    public Optional<TaskResult> getResult(String id) {
        return Optional.ofNullable(get(id).result);
    }

    public TaskLog getLog(String id) {
        return get(id).log;
    }

    public void cancel(String id, CancellationSource source) {
        get(id).task.cancelTask(source);
    }

    /**
     * Copies the map under the lock, then builds the list outside it; each getStatus call takes
     * the lock again per id.
     */
    public TaskStatusList getStatusList() {
        Map<String, Entry> copy;
        synchronized (tasks) {
            copy = new LinkedHashMap<>(tasks);
        }
        TaskStatusList list = new TaskStatusList();
        copy.keySet().forEach(id -> {
            TaskStatusListEntry listEntry = new TaskStatusListEntry();
            listEntry.setId(id);
            listEntry.setTaskStatus(getStatus(id));
            list.getTasks().add(listEntry);
        });
        return list;
    }
}
