package com.jalvelio.service.email;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.common.brand.BrandInformation;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.message.TaskCancellation;
import com.jalvelio.common.message.TaskCompletion;
import com.jalvelio.common.message.TaskFailure;
import com.jalvelio.dto.email.NotificationType;
import com.jalvelio.dto.log.LogType;
import com.jalvelio.messages.TaskEventId;
import com.jalvelio.messages.TaskLevelId;
import com.jalvelio.messages.TaskMessenger;
import com.jalvelio.messages.TaskMessengerFactory;
import com.jalvelio.security.SettingsKeyFactory;
import com.jalvelio.service.account.AccountSettingsManager;
import com.jalvelio.service.locations.LogsLocationIO;
import com.jalvelio.service.log.LogFileService;
import com.jalvelio.service.log.LogSummaryTasklet;
import com.jalvelio.service.tasks.SimpleTask;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.logs.Logs;

import java.nio.file.NoSuchFileException;
import java.time.Instant;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The e-mail report of a backup, restore or rollup run, for
 * {@code SimpleTaskBuilderFactory.Builder.withMessengerFactory}: each run gets the messenger that
 * {@link EmailNotificationService#createMessenger} makes when the notify setting of its kind asks
 * for one (with the run's log, "{log type prefix}{task date}.log", as attachment), and the run's
 * outcome becomes the report's status. The log's summary, the report's other attachment, is written
 * by {@link LogSummaryTasklet} before the report is sent.
 */
@Component
public class EmailReportMessengerFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(EmailReportMessengerFactory.class);

    private final EmailNotificationService emailNotificationService;
    private final AccountSettingsManager accountSettingsManager;
    private final LogsLocationIO logsLocation;
    private final SettingStore settingStore;
    private final BrandInformation brandInformation;
    private final SettingsKeyFactory settingsKeyFactory;
    private final LogFileService logFileService;

    @Autowired
    public EmailReportMessengerFactory(EmailNotificationService emailNotificationService,
                                       AccountSettingsManager accountSettingsManager, LogsLocationIO logsLocation,
                                       SettingStore settingStore, BrandInformation brandInformation,
                                       SettingsKeyFactory settingsKeyFactory, LogFileService logFileService) {
        this.emailNotificationService = emailNotificationService;
        this.accountSettingsManager = accountSettingsManager;
        this.logsLocation = logsLocation;
        this.settingStore = settingStore;
        this.brandInformation = brandInformation;
        this.settingsKeyFactory = settingsKeyFactory;
        this.logFileService = logFileService;
    }

    /**
     * @param type BACKUP, RESTORE or ROLLUP
     * @param logType the log the run writes (its task log configuration's type)
     * @param issueHandler where a report that cannot be made (stored credentials not readable) is
     *                     told
     */
    public SimpleTask.MessengerFactory create(NotificationType type, LogType logType, IssueHandler issueHandler) {
        // The switch runs once per create call, so a type with no outcome events throws here, when
        // the factory is made, rather than when a run starts.
        Events events = Events.of(type);
        return startTime -> {
            String settingsKey;
            try {
                // Without an account no key can be had. The run then gets a messenger that does
                // nothing, and the only trace is a debug log.
                settingsKey = settingsKeyFactory.getKey();
            } catch (IllegalStateException noAccount) {
                LOGGER.debug("No e-mail report without an account", noAccount);
                return new TaskMessenger() { };
            }
            // Status text from the e-mail messenger is dropped, because the outcome reaches it
            // through OutcomeMessenger instead. The same key fills both slots of the cache.
            Optional<TaskMessenger> mail = taskMessengerFactory(type, logType).create(startTime.toEpochMilli(),
                    (level, text) -> { }, issueHandler, new SettingsKeyCache(settingsKey, settingsKey));
            // Built from the run's start time and log prefix. close looks the log up by this name,
            // so a different time or prefix leaves the summary unwritten.
            String log = Logs.newLogName(logType.getPrefix(), startTime);
            // An empty result means the notify setting asked for no report, so the run gets a
            // messenger that does nothing.
            return mail.<TaskMessenger>map(messenger -> new OutcomeMessenger(events, messenger, log))
                    .orElseGet(() -> new TaskMessenger() { });
        };
    }

    /**
     * The e-mail report as one of the messengers of a run whose own task messenger sets the outcome
     * (the archiving run's), empty when the notify setting of its kind asks for none.
     */
    public TaskMessengerFactory taskMessengerFactory(NotificationType type, LogType logType) {
        // The report starts as IGNORED. Its status comes from the outcome message set later.
        return (taskDateInMillis, statusText, issueHandler, settingsKeyCache) -> emailNotificationService.createMessenger(
                logsLocation.resolvePath(settingStore), Logs.getLogDate(Instant.ofEpochMilli(taskDateInMillis)),
                brandInformation, accountSettingsManager.getAccountInfo(), EmailSendStatus.IGNORED, logType.getPrefix(),
                type, issueHandler, settingsKeyCache);
    }

    /**
     * The events and message keys of one kind of task's outcomes.
     */
    private record Events(String prefix, TaskEventId completed, TaskEventId warnings, TaskEventId cancelled,
                          TaskEventId failed) {

        static Events of(NotificationType type) {
            return switch (type) {
                case BACKUP -> new Events("runner.backup.", TaskEventId.EVENT_BACKUP_COMPLETED,
                        TaskEventId.EVENT_BACKUP_WARNINGS, TaskEventId.EVENT_BACKUP_CANCELLED, TaskEventId.EVENT_BACKUP_FAILED);
                case RESTORE -> new Events("runner.restore.", TaskEventId.EVENT_RESTORE_COMPLETED,
                        TaskEventId.EVENT_RESTORE_WARNINGS, TaskEventId.EVENT_RESTORE_CANCELLED, TaskEventId.EVENT_RESTORE_FAILED);
                case ROLLUP -> new Events("runner.rollup.", TaskEventId.EVENT_ROLLUP_COMPLETED,
                        TaskEventId.EVENT_ROLLUP_WARNINGS, TaskEventId.EVENT_ROLLUP_CANCELLED, TaskEventId.EVENT_ROLLUP_FAILED);
                default -> throw new IllegalArgumentException("No e-mail report outcomes for " + type);
            };
        }
    }

    /**
     * Turns the run's outcome into the one message the e-mail messenger takes its status from:
     * warnings or errors as WARNING, a cancelled or failed run (or one that ended without an
     * outcome) as ERROR; closing it, once the run's log is complete, writes the log's summary and sends
     * the report.
     */
    private class OutcomeMessenger implements TaskMessenger {
        private final Events events;
        private final TaskMessenger mail;
        private final String log;
        /**
         * True once any message has reached the mail messenger, whether it came from an outcome
         * method or from a direct setMessage call.
         */
        private boolean messageSet;

        OutcomeMessenger(Events events, TaskMessenger mail, String log) {
            this.events = events;
            this.mail = mail;
            this.log = log;
        }

        @Override
        public void completed(TaskCompletion completion) {
            // Errors that did not stop the run still count only as a warning, not as an error.
            if (completion.hasWarnings() || completion.hasErrors()) {
                setMessage(TaskLevelId.WARNING, events.warnings(), events.prefix() + "warnings");
            } else {
                setMessage(TaskLevelId.INFO, events.completed(), events.prefix() + "completed");
            }
            // The status message goes first, so the mail messenger has it before it hears of the
            // completion.
            mail.completed(completion);
        }

        @Override
        public void cancelled(TaskCancellation cancellation) {
            // The cancellation's source is the message's only argument.
            setMessage(TaskLevelId.ERROR, events.cancelled(), events.prefix() + "cancelled",
                    cancellation.getSource().toValue());
            mail.cancelled(cancellation);
        }

        @Override
        public void failed(TaskFailure failure) {
            setMessage(TaskLevelId.ERROR, events.failed(), events.prefix() + "failed");
            mail.failed(failure);
        }

        @Override
        public void setMessage(TaskLevelId level, TaskEventId eventId, String key, String... arguments) {
            messageSet = true;
            mail.setMessage(level, eventId, key, arguments);
        }

        @Override
        public void close() {
            // A run that is closed with no outcome is reported as failed.
            if (!messageSet) {
                setMessage(TaskLevelId.ERROR, events.failed(), events.prefix() + "failed");
            }
            try {
                // The summary has to exist before mail.close sends the report, since it is one of
                // the report's attachments. A log that cannot be found raises NoSuchFileException,
                // which is caught below.
                new LogSummaryTasklet(logFileService, logFileService.get(LogFileService.encode(log))
                        .orElseThrow(() -> new NoSuchFileException(log)), new CancellationToken()).execute();
            } catch (Exception e) {
                // Any failure here, a missing log included, only logs a warning. The report is
                // still sent.
                LOGGER.warn("No summary of the log {} for the e-mail report", log, e);
            }
            mail.close();
        }
    }
}
