/*
 * Task that streams one log line by line into its summary file. It keeps the first line and every
 * line naming a warning or error level, then appends the last INFO-or-above line if that line was
 * not already kept. Progress is tracked while reading and exposed through getStatus. On an I/O or
 * runtime failure the partial summary is deleted and the exception is rethrown.
 */
package com.jalvelio.service.log;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.CancelledException;
import com.jalvelio.dto.log.Log;
import com.jalvelio.dto.log.LogContent;
import com.jalvelio.dto.log.LogContentType;
import com.jalvelio.dto.tasks.SummaryProgress;
import com.jalvelio.dto.tasks.SummarySuccess;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.service.tasks.Tasklet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes a log's summary next to it: the first line of the log and its last line of level INFO or
 * above (when the task started and how it ended, without the DEBUG lines and stack traces that
 * follow) and every warning and error line between them.
 */
public class LogSummaryTasklet implements Tasklet {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogSummaryTasklet.class);
    /**
     * Matches the level words anywhere in a line, but only as whole words.
     */
    private static final Pattern PROBLEM_LINE = Pattern.compile("\\b(WARN|WARNING|ERROR|FATAL|SEVERE)\\b");
    /**
     * A line that starts with two space-free fields followed by INFO, WARN, ERROR or FATAL, as in
     * "<date> <time> INFO ..."; lines without this prefix, such as stack-trace lines, never count
     * as the ending line.
     */
    private static final Pattern ENDING_LINE = Pattern.compile("^\\S+ \\S+ (INFO|WARN|ERROR|FATAL)\\b");

    private final LogFileService logFileService;
    private final Log log;
    private final CancellationToken cancellationToken;
    /**
     * Volatile so that getStatus, which may run on another thread, reads the latest value.
     */
    private volatile int progress;

    public LogSummaryTasklet(LogFileService logFileService, Log log, CancellationToken cancellationToken) {
        this.logFileService = logFileService;
        this.log = log;
        this.cancellationToken = cancellationToken;
    }

    @Override
    public Result execute() throws Exception {
        long started = System.currentTimeMillis();
        Path folder = logFileService.getLogsFolder();
        Path source = folder.resolve(log.getFull().getName());
        Path summary = folder.resolve(LogFileService.summaryName(log.getFull().getName()));
        // At least 1 so the progress calculation never divides by zero on an empty log.
        long size = Math.max(1, Files.size(source));
        LOGGER.info("Summarising log {}", source.getFileName());
        long read = 0;
        long kept = 0;
        String last = null;
        try (BufferedReader reader = Files.newBufferedReader(source, StandardCharsets.UTF_8);
             BufferedWriter writer = Files.newBufferedWriter(summary, StandardCharsets.UTF_8)) {
            boolean first = true;
            boolean lastWritten = false;
            for (String line; (line = reader.readLine()) != null; ) {
                if (cancellationToken.isCancelled()) {
                    throw new CancelledException();
                }
                // Counts characters plus one for the line break against the file's byte size, so
                // progress is an estimate; Math.min keeps it at most 100.
                read += line.length() + 1;
                progress = (int) Math.min(100, read * 100 / size);
                boolean written = first || PROBLEM_LINE.matcher(line).find();
                if (written) {
                    writer.write(line);
                    writer.newLine();
                    kept++;
                }
                first = false;
                if (ENDING_LINE.matcher(line).find()) {
                    last = line;
                    lastWritten = written;
                }
            }
            // Example: lines "INFO start", DEBUG, WARN, "INFO done" and then a stack trace give
            // the first line, the WARN line and then "INFO done" appended here; had the last
            // ending line been an ERROR, it would already be written in place and would not be
            // repeated.
            if (last != null && !lastWritten) {
                writer.write(last);
                writer.newLine();
                kept++;
            }
        } catch (IOException | RuntimeException e) {
            Files.deleteIfExists(summary);
            throw e;
        }
        progress = 100;
        LOGGER.info("Summary {} holds {} lines", summary.getFileName(), kept);
        SummarySuccess success = new SummarySuccess();
        success.setSummary(new LogContent(LogContentType.SUMMARY, summary.getFileName().toString(), Files.size(summary)));
        success.setStarted(started);
        success.setDuration(System.currentTimeMillis() - started);
        return new Result(false, false, success, Collections.emptyList());
    }

    @Override
    public TaskStatusValue getStatus() {
        SummaryProgress status = new SummaryProgress();
        status.setProgress(progress);
        return status;
    }
}
