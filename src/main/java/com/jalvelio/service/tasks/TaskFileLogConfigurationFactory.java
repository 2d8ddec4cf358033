package com.jalvelio.service.tasks;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.dto.log.LogType;
import com.jalvelio.service.log.LogDeletionTasklet;
import com.jalvelio.service.log.LogFileService;
import com.jalvelio.service.locations.LogsLocationIO;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.logs.Logs;
import com.jalvelio.shared.settings.DebugSetting;
import com.jalvelio.shared.settings.LogDeletionEnabledSetting;
import com.jalvelio.shared.settings.LogDeletionNumberOfDaysToKeepSetting;
import com.jalvelio.shared.settings.LogLevelSetting;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Task logs: while a task runs, the program's log events (from this program's packages, at the
 * level the logging settings give, not from the web server's request threads) go to the task's
 * in-memory log, which the tasks/{id}/logs route pages through, and, for a task with a log type, to
 * "{logs folder}/{type prefix}{task date}.log", the files the log routes list. A new log file also
 * deletes the old logs, when the logging settings say so.
 */
@Component("defaultSimpleTaskLogConfigurationFactory")
public class TaskFileLogConfigurationFactory implements TaskLogConfigurationFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(TaskFileLogConfigurationFactory.class);
    /**
     * Attach sets the level and adds the appender on each of these names, and close removes it by
     * the same names, so both loops must read this one list.
     */
    private static final String[] PACKAGES = {"com.jalvelio", "com.talrotro"};
    private static final String LINE_PATTERN = "%d{yyyy-MM-dd HH:mm:ss} %-5level %msg%n%throwable";
    private static final DebugSetting DEBUG = new DebugSetting();
    private static final LogLevelSetting LOG_LEVEL = new LogLevelSetting();
    private static final LogDeletionEnabledSetting DELETE_OLD_LOGS = new LogDeletionEnabledSetting();
    private static final LogDeletionNumberOfDaysToKeepSetting DAYS_TO_KEEP = new LogDeletionNumberOfDaysToKeepSetting();

    private final LogsLocationIO logsLocation;
    private final SettingStore settingStore;
    private final LogFileService logFileService;

    @Autowired
    public TaskFileLogConfigurationFactory(LogsLocationIO logsLocation, SettingStore settingStore,
                                           LogFileService logFileService) {
        this.logsLocation = logsLocation;
        this.settingStore = settingStore;
        this.logFileService = logFileService;
    }

    /**
     * An in-memory log only.
     */
    @Override
    public TaskLogConfiguration create() {
        return new Configured(Optional.empty());
    }

    /**
     * An in-memory log and the log file of the given type.
     */
    public TaskLogConfiguration create(LogType logType) {
        return new Configured(Optional.of(logType));
    }

    private class Configured implements TaskLogConfiguration {
        private final Optional<LogType> logType;
        private final ListTaskLog memoryLog = new ListTaskLog();
        /**
         * Non-null exactly while attached: null before attach, after a failed file open and after
         * close.
         */
        private TaskAppender appender;

        Configured(Optional<LogType> logType) {
            this.logType = logType;
        }

        @Override
        public TaskLog getMemoryLog() {
            return memoryLog;
        }

        @Override
        public synchronized void attach(long taskDate) {
            // Stays null for a configuration without a log type, so events go to the memory log
            // only and no old logs are deleted.
            Writer file = null;
            if (logType.isPresent()) {
                Path path = logsLocation.resolvePath(settingStore)
                        .resolve(Logs.newLogName(logType.get().getPrefix(), Instant.ofEpochMilli(taskDate)));
                try {
                    // The logs folder may not exist yet; createDirectories does nothing when it
                    // already does.
                    Files.createDirectories(path.getParent());
                    // With the default open options, a file of the same name is truncated rather
                    // than appended to.
                    file = Files.newBufferedWriter(path, StandardCharsets.UTF_8);
                } catch (IOException e) {
                    // Not attached: SimpleTask records the issue and runs the task anyway.
                    LOGGER.error("Could not create task log {}", path, e);
                    return;
                }
            }
            // Read once per attach, so a changed level setting applies from the next attached
            // task.
            Level level = level();
            appender = new TaskAppender(memoryLog, file);
            appender.start();
            Configuration config = loggerContext().getConfiguration();
            for (String name : PACKAGES) {
                LoggerConfig logger = packageLogger(config, name);
                // The level is set on the shared package logger, so it applies to every appender
                // on it, and the latest attach wins.
                logger.setLevel(level);
                logger.addAppender(appender, level, null);
            }
            // The logger changes take effect only once the loggers are updated.
            loggerContext().updateLoggers();
            // Deletion runs after attaching, so messages it logs under these packages land in this
            // task's log.
            if (file != null && DELETE_OLD_LOGS.getValue(settingStore)) {
                deleteOldLogs();
            }
        }

        @Override
        public synchronized boolean isAttached() {
            return appender != null;
        }

        @Override
        public synchronized void close() {
            // A second close, or a close after a failed attach, does nothing.
            if (appender == null) {
                return;
            }
            Configuration config = loggerContext().getConfiguration();
            for (String name : PACKAGES) {
                // The appender is detached before it stops, so no event reaches it after its file
                // is closed.
                config.getLoggerConfig(name).removeAppender(appender.getName());
            }
            loggerContext().updateLoggers();
            appender.stop();
            appender = null;
        }
    }

    /**
     * The service's log level: DEBUG with the debug setting, else the log level setting, whose FINE
     * (the options page's detailed level) is DEBUG.
     */
    private Level level() {
        if (DEBUG.getValue(settingStore)) {
            return Level.DEBUG;
        }
        String name = LOG_LEVEL.getValue(settingStore);
        // An unknown or null name gives INFO, e.g. "WARN" gives WARN, "FINE" gives DEBUG.
        return "FINE".equalsIgnoreCase(name) ? Level.DEBUG : Level.toLevel(name, Level.INFO);
    }

    /**
     * The logs older than the days to keep (at least one, so the new log stays), as the logging
     * page's "delete now" deletes them.
     */
    private void deleteOldLogs() {
        // A setting below the minimum is raised to it.
        int days = Math.max(LogDeletionNumberOfDaysToKeepSetting.MINIMUM, DAYS_TO_KEEP.getValue(settingStore));
        try {
            // This token is never cancelled, so the deletion runs to its end.
            new LogDeletionTasklet(logFileService, days, new CancellationToken()).execute();
        } catch (Exception e) {
            // A failed deletion is only logged; the task stays attached.
            LOGGER.warn("Could not delete the logs older than {} days", days, e);
        }
    }

    private static LoggerContext loggerContext() {
        // The cast holds only with Log4j Core as the logging implementation.
        return (LoggerContext) LogManager.getContext(false);
    }

    /**
     * The logger of one package (its level set by each attach), so task logs see the events of
     * that level; the root's appenders keep their own level (the root logger's), so the console
     * shows no more than before.
     */
    private static synchronized LoggerConfig packageLogger(Configuration config, String name) {
        LoggerConfig existing = config.getLoggerConfig(name);
        // With no logger of this exact name, getLoggerConfig answers the nearest ancestor, often
        // the root, which must not be reused.
        if (existing.getName().equals(name)) {
            return existing;
        }
        LoggerConfig root = config.getRootLogger();
        // Not additive, so events are not passed on to the root; the root's appenders are added
        // directly at the root's level instead. INFO is replaced by attach.
        LoggerConfig created = new LoggerConfig(name, Level.INFO, false);
        root.getAppenders().values().forEach(a -> created.addAppender(a, root.getLevel(), null));
        config.addLogger(name, created);
        return created;
    }

    /**
     * Writes each event as "LEVEL message" into the memory log and as a dated line into the file.
     */
    private static class TaskAppender extends AbstractAppender {
        private final ListTaskLog memoryLog;
        private final Writer file;

        TaskAppender(ListTaskLog memoryLog, Writer file) {
            // Unique name, because close removes the appender by its name.
            super("task-" + UUID.randomUUID(), null, PatternLayout.newBuilder().withPattern(LINE_PATTERN).build(),
                    true, Property.EMPTY_ARRAY);
            this.memoryLog = memoryLog;
            this.file = file;
        }

        @Override
        public synchronized void append(LogEvent event) {
            // Request threads of the web server (Jetty's "qtp…") belong to no task.
            if (event.getThreadName() != null && event.getThreadName().startsWith("qtp")) {
                return;
            }
            memoryLog.log(event.getLevel().name() + " " + event.getMessage().getFormattedMessage());
            if (file != null) {
                try {
                    file.write(getLayout().toSerializable(event).toString());
                    // Flushed per event so the file is readable while the task runs.
                    file.flush();
                } catch (IOException e) {
                    // Reported through the appender's error handler rather than a logger, so it
                    // does not come back into this appender.
                    error("Could not write task log", event, e);
                }
            }
        }

        @Override
        public boolean stop(long timeout, java.util.concurrent.TimeUnit timeUnit) {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    // By now close has removed the appender, so this warning does not reach it.
                    LOGGER.warn("Could not close task log", e);
                }
            }
            return super.stop(timeout, timeUnit);
        }
    }
}
