/*
 * Talks to the log and task REST endpoints through RestService. It lists logs, fetches byte ranges
 * of a log's content, queues summary tasks, polls, fetches results of or cancels tasks, and
 * deletes logs. The log list is filtered in two ways: an insight setting can hide scan logs, and
 * unless a developer-mode flag is on, service, UI, update, install and unknown logs are hidden.
 * saveLogs downloads logs into a local directory in fixed-size range requests and publishes a
 * SaveLogsResult to a progress bus before and during the copy.
 */
package com.jalvelio.ui.log;

import com.jalvelio.dto.log.Log;
import com.jalvelio.dto.log.LogType;
import com.jalvelio.dto.scan.InsightTransferModel;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatus;
import com.jalvelio.shared.flags.BetaFeatureFlag;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.app.UiDeveloperMode;
import com.jalvelio.ui.insight.InsightUiService;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;

@Component
class LogFileService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogFileService.class);
    private static final Charset UTF_8 = StandardCharsets.UTF_8;

    /**
     * The {names} in these relative templates are filled from the variable maps passed with each
     * call.
     */
    private static final String LOG_LIST_ENDPOINT = "log";
    private static final String LOG_INFO_ENDPOINT = "log/{logId}";
    private static final String LOG_CONTENT_ENDPOINT = "log/{logId}/content/{contentType}";
    private static final String LOG_SUMMARY_ENDPOINT = "log/{logId}/summary";
    private static final String TASK_STATUS_ENDPOINT = "tasks/{taskId}";
    private static final String TASK_CANCEL_ENDPOINT = "tasks/{taskId}/cancel";
    private static final String TASK_RESULT_ENDPOINT = "tasks/{taskId}/result";

    private final RestService restService;
    private final UiDeveloperMode uiDeveloperMode;
    private final Base64.Encoder encoder;
    private final InsightUiService insightUiService;

    @Autowired
    LogFileService(RestService restService, UiDeveloperMode uiDeveloperMode, InsightUiService insightUiService) {
        this.restService = restService;
        this.uiDeveloperMode = uiDeveloperMode;
        this.insightUiService = insightUiService;
        this.encoder = Base64.getEncoder();
    }

    /**
     * Builds a mutable single-entry map for one URI template variable.
     */
    private Map<String, String> variable(String key, String value) {
        Map<String, String> variables = new HashMap<>();
        variables.put(key, value);
        return variables;
    }

    /**
     * Base64 of the UTF-8 bytes; get uses it to turn a file name into a log id.
     */
    private String encode(String s) {
        return encoder.encodeToString(s.getBytes(UTF_8));
    }

    /**
     * A size of zero returns an empty array without any request. Otherwise the Range header holds
     * offset and offset plus size: offset 0 with size 65536 gives "0-65536". The body is returned
     * as received, so it may be shorter, longer or empty. Any RestClientException is wrapped in
     * LogFileContentRequestFailedException.
     */
    public byte[] content(UiLog log, long offset, int size) throws LogFileContentRequestFailedException {
        if (size == 0) {
            return new byte[0];
        }

        // ImmutableMap.of rejects null values, so a log without an id or type fails here before
        // any request is sent.
        Map<String, ?> variables = ImmutableMap.of("logId", log.getId(), "contentType", log.getType());
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.RANGE, String.format("%d-%d", offset, offset + size));
        HttpEntity<byte[]> entity = new HttpEntity<>(null, headers);
        try {
            ResponseEntity<byte[]> response = restService.exchange(LOG_CONTENT_ENDPOINT, HttpMethod.GET, entity, byte[].class, variables);
            return response.getBody();
        } catch (RestClientException ex) {
            throw new LogFileContentRequestFailedException(ex);
        }
    }

    /**
     * Posts with no body and returns the response body as a string.
     */
    String queueSummaryTask(Log log) throws RestClientException {
        return restService.postForObject(LOG_SUMMARY_ENDPOINT, null, String.class, variable("logId", log.getId()));
    }

    TaskStatus getTaskStatus(String taskId) throws RestClientException {
        return restService.getForObject(TASK_STATUS_ENDPOINT, TaskStatus.class, variable("taskId", taskId));
    }

    TaskResult getTaskResult(String taskId) throws RestClientException {
        return restService.getForObject(TASK_RESULT_ENDPOINT, TaskResult.class, variable("taskId", taskId));
    }

    void cancelTask(String taskId) throws RestClientException {
        restService.postForEntity(TASK_CANCEL_ENDPOINT, null, String.class, variable("taskId", taskId));
    }

    /**
     * If the response body is null, Stream.of throws NullPointerException. The hidden types are
     * read once per call, and each log must pass both filters to be kept.
     */
    public List<Log> logs() {
        Log[] logs = restService.getForObject(LOG_LIST_ENDPOINT, Log[].class);
        final List<LogType> hideLogTypes = hideLogTypes();
        return Stream.of(logs)
            .filter(log -> !hideLogTypes.contains(log.getType()))
            .filter(this::filterLog)
            .collect(Collectors.toList());
    }

    private List<LogType> hideLogTypes() {
        List<LogType> logTypes = new ArrayList<>();
        // When no insight data is present, scan logs stay visible.
        if (insightUiService.read().map(InsightTransferModel::isHideScanLogs).orElse(false)) {
            logTypes.add(LogType.SCAN_ANALYSIS);
        }
        return logTypes;
    }

    private boolean filterLog(Log log) {
        // With the developer flag on, every log passes here, so only types hidden by the insight
        // setting are removed.
        if(uiDeveloperMode.isFeatureEnabled(BetaFeatureFlag.UI_SHOW_LOGS)) {
            return true;
        }
        switch(log.getType()) {
            case SERVICE:
            case UI:
            case UI_ACCESS:
            case UPDATE:
            case INSTALL:
            case UNKNOWN:
                return false;
            default:
                return true;
        }
    }

    /**
     * Only a 200 response yields a log. Any other status that reaches here, and any 4xx client
     * error (which is also logged), gives empty; other REST failures propagate to the caller.
     */
    public Optional<Log> get(String filename) {
        String fileId = encode(filename);
        try {
            ResponseEntity<Log> response = restService.getForEntity(LOG_INFO_ENDPOINT, Log.class, variable("logId", fileId));
            if (response.getStatusCode() == HttpStatus.OK) {
                return Optional.of(response.getBody());
            }
        } catch (HttpClientErrorException e) {
            LOGGER.error(e.getMessage(), e);
        }
        return Optional.empty();
    }

    private long sumLogListFullSize(List<Log> logs) {
        long total = 0;
        for (Log log : logs) {
            total += log.getFull().getSize();
        }

        return total;
    }

    /**
     * The first log is carried in the initial result, so logs must not be empty, or get(0) throws.
     * The total is the sum of all full sizes and is the full mark for progress.
     */
    private SaveLogsResult createSaveLogsInitial(List<Log> logs) {
        long total = sumLogListFullSize(logs);
        return new SaveLogsResult(0, total, logs.get(0), Lists.newArrayList());
    }

    public SaveLogsResult saveLogs(List<Log> logs, File directory, LogSaveProgressBus bus) {
        // Each content request asks for 65536 bytes.
        final int blockSize = 64 * 1024;

        SaveLogsResult result = createSaveLogsInitial(logs);
        bus.publish(result);

        // Both paths are normalized so the startsWith check below compares resolved paths. A name
        // that resolves outside the directory, for example through .. or an absolute path, or that
        // resolves to the directory itself, is reported as failed with no bytes saved and then
        // skipped.
        final Path base = directory.toPath().toAbsolutePath().normalize();
        for (Log log : logs) {
            Path path = base.resolve(log.getFull().getName()).normalize();
            final long size = log.getFull().getSize();
            if (!path.startsWith(base) || path.equals(base)) {
                bus.publish(result.failed(log, 0, size));
                LOGGER.error("Could not save log: {}", log.getFull().getName());
                continue;
            }
            LOGGER.info("Saving log to {}", path);

            // position counts the bytes written for this log and is the value passed to the
            // failure report.
            long position = 0;
            try(OutputStream outputStream = Files.newOutputStream(path)) {
                UiLog stream = new UiLog(log, log.getFull());
                while(position < size) {
                    byte[] block = content(stream, position, blockSize);
                    // An empty block ends the copy of this log, and the file is kept as written.
                    if (block.length == 0) {
                        break;
                    }
                    outputStream.write(block);
                    if (position < size) {
                        // the last block may extend past the expected size
                        if (position + block.length > size) {
                            // Progress is capped at the expected size. With size 100000, a first
                            // block of 65536 reports 65536; a second 65536-byte block at position
                            // 65536 reports only 34464.
                            long increment = size - position;
                            bus.publish(result.progress(increment));
                        } else {
                            bus.publish(result.progress(block.length));
                        }
                    }
                    position += block.length;
                }
            } catch (LogFileContentRequestFailedException|IOException ex) {
                // A failed request or write reports the log as failed at the bytes written so far,
                // then removes the partial file. A deletion error is only logged, and the loop
                // moves on to the next log.
                bus.publish(result.failed(log, position, size));
                LOGGER.error("Could not save log: {}", log.getFull().getName(), ex);
                try {
                   Files.deleteIfExists(path);
                } catch (IOException ioex) {
                    LOGGER.error("Could not delete partially saved log: {}", log.getFull().getName(), ioex);
                }
            }
        }

        // Returns the same result object that was published at the start, after every log has been
        // tried.
        return result;
    }

    /**
     * Deletes each log independently by id. A RestClientException marks that log as failed and the
     * loop continues, so the returned list holds only the logs that could not be deleted and is
     * empty when all succeed.
     */
    public List<Log> removeLogs(List<Log> logs) {
        List<Log> failedLogs = Lists.newArrayList();
        for (Log log : logs) {
            String logName = log.getFull().getName();
            LOGGER.info("Deleting log {}", logName);
            try {
                restService.delete(LOG_INFO_ENDPOINT, log.getId());
            } catch (RestClientException ex) {
                failedLogs.add(log);
                LOGGER.error("Could not delete log: {}", logName, ex);
            }
        }

        return failedLogs;
    }
}
