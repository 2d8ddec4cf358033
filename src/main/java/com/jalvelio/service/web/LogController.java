/*
 * Serves the log files through LogFileService and queues log tasks in the task registry. Reads,
 * lookups and deletes answer directly, mapping a missing file to 404 and a malformed range to 400.
 * The summary and clean-up requests are validated first, then go through queue, which ties one
 * cancellation token to both the task builder and the tasklet it creates.
 */
package com.jalvelio.service.web;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.dto.log.Log;
import com.jalvelio.dto.log.LogContentType;
import com.jalvelio.dto.log.LogDeletionTransferModel;
import com.jalvelio.service.log.LogDeletionTasklet;
import com.jalvelio.service.log.LogFileService;
import com.jalvelio.service.log.LogSummaryTasklet;
import com.jalvelio.service.tasks.SimpleTaskBuilderFactory;
import com.jalvelio.service.tasks.TaskRegistry;
import com.jalvelio.service.tasks.Tasklet;

import jakarta.validation.Valid;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.time.Instant;
import java.util.List;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * The log files: list, one log, its content by byte range ("Range: {from}-{to}", to exclusive),
 * deletion, and the summary ("logSummary") and clean-up ("LogCleanupTask") tasks.
 */
@RestController
public class LogController {

    private final LogFileService logFileService;
    private final SimpleTaskBuilderFactory simpleTaskBuilderFactory;
    private final TaskRegistry taskRegistry;

    @Autowired
    public LogController(LogFileService logFileService, SimpleTaskBuilderFactory simpleTaskBuilderFactory,
                         TaskRegistry taskRegistry) {
        this.logFileService = logFileService;
        this.simpleTaskBuilderFactory = simpleTaskBuilderFactory;
        this.taskRegistry = taskRegistry;
    }

    @GetMapping("log")
    public List<Log> getLogs() throws IOException {
        return logFileService.list();
    }

    @GetMapping("log/{logId}")
    public ResponseEntity<Log> getLog(@PathVariable String logId) {
        // An empty Optional from the service becomes a 404 with no body.
        return ResponseEntity.of(logFileService.get(logId));
    }

    @DeleteMapping("log/{logId}")
    public void deleteLog(@PathVariable String logId) throws IOException {
        try {
            logFileService.delete(logId);
        } catch (NoSuchFileException e) {
            // The message of NoSuchFileException is appended to the 404 reason.
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "No log " + e.getMessage());
        }
    }

    @GetMapping("log/{logId}/content/{contentType}")
    public byte[] getContent(@PathVariable String logId, @PathVariable LogContentType contentType,
                             @RequestHeader(HttpHeaders.RANGE) String range) throws IOException {
        // "100-200" gives from 100 and to 200. A value without "-" yields one element, and "-5"
        // yields an empty first element; both end in 400 below. Extra parts, as in "1-2-3", are
        // ignored. A missing header is rejected by Spring with 400 before the method runs.
        String[] bounds = range.trim().split("-");
        try {
            return logFileService.read(logId, contentType, Long.parseLong(bounds[0].trim()), Long.parseLong(bounds[1].trim()));
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Range must be {from}-{to}: " + range);
        } catch (NoSuchFileException e) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "No log " + e.getMessage());
        }
    }

    @PostMapping("log/{logId}/summary")
    public String summarise(@PathVariable String logId) {
        // An unknown log gives 404 before its type is checked.
        Log log = logFileService.get(logId).orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND));
        // Types that are not summarisable get 400 and no task is queued.
        if (!log.getType().isSummarisable()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "No summary for " + log.getType() + " logs");
        }
        // The token passed in is the one queue also gives the builder, so cancelling the task
        // reaches the tasklet.
        return queue("logSummary", "LogSummary", token -> new LogSummaryTasklet(logFileService, log, token));
    }

    @PostMapping("log/deletion")
    public String deleteOldLogs(@Valid @RequestBody LogDeletionTransferModel deletion) {
        // The bounds of the transfer model, also where no bean validation runs.
        if (deletion.getOlderThanDays() < LogDeletionTransferModel.MINIMUM
                || deletion.getOlderThanDays() > LogDeletionTransferModel.MAXIMUM) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "olderThanDays out of range");
        }
        // The day count is read from the request model each time a tasklet is created.
        return queue("LogCleanupTask", "LogCleanup",
                token -> new LogDeletionTasklet(logFileService, deletion.getOlderThanDays(), token));
    }

    /**
     * One token per call is shared by the builder and by every tasklet the factory creates. The
     * registry's returned string goes back to the client.
     */
    private String queue(String id, String taskName, Function<CancellationToken, Tasklet> tasklet) {
        CancellationToken token = new CancellationToken();
        return taskRegistry.queue(id, simpleTaskBuilderFactory.builder(new Tasklet.Factory() {
            @Override
            public String getTaskName() {
                return taskName;
            }

            @Override
            public Tasklet create(Instant taskTime) {
                return tasklet.apply(token);
            }
        }).withCancellationToken(token));
    }
}
