/*
 * Maps the task endpoints onto TaskRegistry: the list and status pass straight through, a missing
 * result becomes 409, and cancellation is recorded as user-initiated. Log pages are cut from the
 * registry's log by scanning raw "LEVEL message" lines from an index, converting each with toEntry
 * and keeping those at or above the requested level.
 */
package com.jalvelio.service.web;

import com.jalvelio.common.CancellationSource;
import com.jalvelio.dto.tasks.TaskLogEntry;
import com.jalvelio.dto.tasks.TaskLogLevel;
import com.jalvelio.dto.tasks.TaskLogPage;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatus;
import com.jalvelio.dto.tasks.TaskStatusList;
import com.jalvelio.service.tasks.TaskLog;
import com.jalvelio.service.tasks.TaskRegistry;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The tasks the service runs: list, status, result, log pages and cancellation.
 */
@RestController
public class TasksController {

    private final TaskRegistry taskRegistry;

    @Autowired
    public TasksController(TaskRegistry taskRegistry) {
        this.taskRegistry = taskRegistry;
    }

    @GetMapping("tasks")
    public TaskStatusList getTasks() {
        return taskRegistry.getStatusList();
    }

    @GetMapping({"tasks/{id}", "tasks/{id}/status"})
    public TaskStatus getStatus(@PathVariable String id) {
        return taskRegistry.getStatus(id);
    }

    /**
     * 409 while the task still runs.
     */
    @GetMapping("tasks/{id}/result")
    public ResponseEntity<TaskResult> getResult(@PathVariable String id) {
        // An empty Optional gives 409 with no body; a present result gives 200 with the result as
        // body.
        return taskRegistry.getResult(id).map(ResponseEntity::ok)
                .orElseGet(() -> ResponseEntity.status(HttpStatus.CONFLICT).build());
    }

    @PostMapping("tasks/{id}/cancel")
    public String cancel(@PathVariable String id) {
        // The id is echoed back unchanged as the response body.
        taskRegistry.cancel(id, CancellationSource.USER);
        return id;
    }

    /**
     * Up to {@code limit} entries of at least {@code level}, from entry index {@code from} of the
     * task's log; the indexes in the page are those of the log, so the next page starts after
     * lastEntryIndex.
     */
    @GetMapping("tasks/{id}/logs")
    public TaskLogPage getLogs(@PathVariable String id,
                               @RequestParam(defaultValue = "INFO") TaskLogLevel level,
                               @RequestParam(defaultValue = "0") int from,
                               @RequestParam(defaultValue = "100") int limit) {
        TaskLog log = taskRegistry.getLog(id);
        TaskLogPage page = new TaskLogPage();
        page.setFirstEntryIndex(from);
        // A page that scans nothing, such as one with from past the end or limit 0, reports
        // lastEntryIndex = from - 1, so the caller resumes at from again.
        page.setLastEntryIndex(from - 1);
        // limit counts kept entries, not scanned ones; a negative from starts the scan at 0 while
        // firstEntryIndex keeps the value given.
        for (int i = Math.max(0, from); i < log.getMessageCount() && page.getEntries().size() < limit; i++) {
            TaskLogEntry entry = toEntry(log.getMessage(i));
            // Every scanned line advances lastEntryIndex, kept or filtered out. For example, with
            // from 10, limit 2 and level WARN, lines INFO, WARN, ERROR give two entries and
            // lastEntryIndex 12.
            page.setLastEntryIndex(i);
            // Levels compare by enum declaration order, so a level declared later counts as more
            // severe.
            if (entry.getLevel().ordinal() >= level.ordinal()) {
                page.getEntries().add(entry);
            }
        }
        return page;
    }

    /**
     * Memory-log lines are "LEVEL message"; levels below INFO read as INFO, FATAL as ERROR.
     */
    private static TaskLogEntry toEntry(String line) {
        int space = line.indexOf(' ');
        // A line without a space gets the empty level, which falls to the default branch, so the
        // whole line becomes an INFO message.
        String level = space < 0 ? "" : line.substring(0, space);
        String message = space < 0 ? line : line.substring(space + 1);
        switch (level) {
            case "WARN":
                return TaskLogEntry.create(TaskLogLevel.WARN, message);
            case "ERROR":
            case "FATAL":
                return TaskLogEntry.create(TaskLogLevel.ERROR, message);
            default:
                return TaskLogEntry.create(TaskLogLevel.INFO, message);
        }
    }
}
