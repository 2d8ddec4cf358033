/*
 * Lists, finds, reads and deletes the log files in the folder resolved from the settings,
 * resolving that folder afresh each time it is needed. Every entry goes through toLog, which
 * rejects names with path parts, requires a name that a LogType matches and a regular file, and
 * attaches the summary when its file exists. Ids are Base64 of the file name, so get, delete and
 * read decode the id and rebuild the Log from disk. Dates come from the name for dated types and
 * otherwise fall back to the file's modification time.
 */
package com.jalvelio.service.log;

import com.jalvelio.dto.log.Log;
import com.jalvelio.dto.log.LogContent;
import com.jalvelio.dto.log.LogContentType;
import com.jalvelio.dto.log.LogType;
import com.jalvelio.service.locations.LogsLocationIO;
import com.jalvelio.settings.SettingStore;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.text.ParseException;
import java.time.Instant;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The log files of the logs folder. A log's id is its file name in Base64 (UTF-8), as the UI
 * encodes it; its summary, where one was made, is the file of the same name with
 * {@link LogContentType#SUMMARY}'s suffix appended.
 */
public class LogFileService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogFileService.class);

    private final LogsLocationIO logsLocation;
    private final SettingStore settingStore;

    public LogFileService(LogsLocationIO logsLocation, SettingStore settingStore) {
        this.logsLocation = logsLocation;
        this.settingStore = settingStore;
    }

    public Path getLogsFolder() {
        return logsLocation.resolvePath(settingStore);
    }

    /**
     * The logs, newest first.
     */
    public List<Log> list() throws IOException {
        Path folder = getLogsFolder();
        // A missing location, or one that is not a folder, reads as no logs rather than as an
        // error.
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(folder)) {
            // Files that toLog rejects drop out through the empty Optional; getDate runs inside
            // the comparator, so a file's date may be read from disk several times while sorting.
            return files.filter(Files::isRegularFile)
                    .map(file -> toLog(file.getFileName().toString()))
                    .flatMap(Optional::stream)
                    .sorted(Comparator.comparing(this::getDate).reversed())
                    .collect(Collectors.toList());
        }
    }

    public Optional<Log> get(String id) {
        return toLog(decode(id));
    }

    public void delete(String id) throws IOException {
        // An unknown id, or one that is not valid Base64 and so decodes to an empty name, is
        // reported as a missing file.
        Log log = get(id).orElseThrow(() -> new NoSuchFileException(decode(id)));
        Files.delete(getLogsFolder().resolve(log.getFull().getName()));
        // The summary is optional, so its absence is not an error; it is removed after the log
        // itself, so a failed log deletion leaves both files in place.
        Files.deleteIfExists(getLogsFolder().resolve(summaryName(log.getFull().getName())));
        LOGGER.info("Deleted log {}", log.getFull().getName());
    }

    /**
     * Bytes {@code from} (inclusive) to {@code to} (exclusive) of the log or its summary; fewer at
     * the end of the file, none past it.
     */
    public byte[] read(String id, LogContentType contentType, long from, long to) throws IOException {
        Log log = get(id).orElseThrow(() -> new NoSuchFileException(decode(id)));
        LogContent content = contentType == LogContentType.SUMMARY
                ? log.getSummary().orElseThrow(() -> new NoSuchFileException(summaryName(log.getFull().getName())))
                : log.getFull();
        try (RandomAccessFile file = new RandomAccessFile(getLogsFolder().resolve(content.getName()).toFile(), "r")) {
            // Example: for a 100-byte file, from 90 and to 200 give end 100 and 10 bytes; from
            // 100, or any negative from, gives an empty array.
            long end = Math.min(to, file.length());
            if (from < 0 || from >= end) {
                return new byte[0];
            }
            // Capped at Integer.MAX_VALUE so the cast cannot overflow on huge ranges.
            byte[] bytes = new byte[(int) Math.min(end - from, Integer.MAX_VALUE)];
            file.seek(from);
            file.readFully(bytes);
            return bytes;
        }
    }

    /**
     * The date of a log: the one in its name for dated types, else the file's last change.
     */
    public Instant getDate(Log log) {
        if (log.getType().isDated()) {
            try {
                return log.getType().parseDate(log.getFull().getName());
            } catch (ParseException | RuntimeException e) {
                LOGGER.debug("No date in log name {}", log.getFull().getName());
            }
        }
        return lastModified(log.getFull().getName());
    }

    public static String summaryName(String logName) {
        return logName + LogContentType.SUMMARY.getSuffix();
    }

    public static String encode(String name) {
        return Base64.getEncoder().encodeToString(name.getBytes(StandardCharsets.UTF_8));
    }

    private static String decode(String id) {
        try {
            return new String(Base64.getDecoder().decode(id), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // Malformed Base64 becomes the empty name, which toLog rejects, so bad ids end as not
            // found.
            return "";
        }
    }

    private Optional<Log> toLog(String name) {
        // Names only, no folders: an id can not reach outside the logs folder.
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.equals("..")) {
            return Optional.empty();
        }
        Path file = getLogsFolder().resolve(name);
        // When several types match, the first one in LogType declaration order wins.
        Optional<LogType> type = Stream.of(LogType.values()).filter(t -> t.match(name)).findFirst();
        if (type.isEmpty() || !Files.isRegularFile(file)) {
            return Optional.empty();
        }
        Path summary = getLogsFolder().resolve(summaryName(name));
        Optional<LogContent> summaryContent = Files.isRegularFile(summary)
                ? Optional.of(new LogContent(LogContentType.SUMMARY, summary.getFileName().toString(), size(summary)))
                : Optional.empty();
        return Optional.of(new Log(encode(name), type.get(), new LogContent(LogContentType.FULL, name, size(file)),
                summaryContent));
    }

    private static long size(Path file) {
        try {
            return Files.size(file);
        } catch (IOException e) {
            // A size that cannot be read is reported as 0.
            return 0;
        }
    }

    private Instant lastModified(String name) {
        try {
            return Files.getLastModifiedTime(getLogsFolder().resolve(name)).toInstant();
        } catch (IOException e) {
            // A time that cannot be read becomes the epoch, so the log sorts last and is older
            // than any deletion limit.
            return Instant.EPOCH;
        }
    }
}
