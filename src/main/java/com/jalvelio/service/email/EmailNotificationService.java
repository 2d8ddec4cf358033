/*
 * Creates email task messengers and exposes the stored email settings as metadata. createMessenger
 * loads the stored email model and goes on only when the notification type is enabled and the
 * stored credentials decrypted without error. In that case it builds an EmailNotificationSender
 * from the profile-adapted model and a per-task log directory and wraps it in an
 * EmailNotificationTaskMessenger. A decryption error is reported to the issue handler and yields
 * no messenger. metaData and restoreMetaData write and read the settings as a single item at the
 * tree path EmailModel.json.
 */
package com.jalvelio.service.email;

import com.jalvelio.account.AccountInfo;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.brand.BrandInformation;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.meta.MetaDataService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.email.EmailNotificationModel;
import com.jalvelio.dto.email.NotificationType;
import com.jalvelio.messages.TaskMessenger;
import com.jalvelio.settings.SettingStore;
import com.talrotro.meta.MetaDataUtils;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.thymeleaf.TemplateEngine;

public class EmailNotificationService implements MetaDataService, EmailNotificationMessengerFactory {

    private static final Logger LOGGER =
        LoggerFactory.getLogger(EmailNotificationService.class);

    private final StringResource strRes;
    private final EmailNotificationFeatureService emailNotificationFeatureService;
    private final TemplateEngine htmlTemplateEngine;
    private final FileService fileService;
    private final EmailNotificationFactory emailNotificationFactory;
    private final TreePathFactory treePathFactory;
    private final MetaDataUtils metaDataUtils;
    private final EmailNotificationTimeoutSupplier emailNotificationTimeoutSupplier;
    private final EmailNotificationModelProfileAdapter emailNotificationModelProfileAdapter;
    private final TelemetrySession telemetrySession;

    EmailNotificationService(StringResource strRes,
                                    EmailNotificationFeatureService emailNotificationFeatureService,
                                    TemplateEngine htmlTemplateEngine,
                                    FileService fileService,
                                    EmailNotificationFactory emailNotificationFactory,
                                    TreePathFactory treePathFactory,
                                    MetaDataUtils metaDataUtils,
                                    EmailNotificationTimeoutSupplier emailNotificationTimeoutSupplier,
                                    EmailNotificationModelProfileAdapter emailNotificationModelProfileAdapter,
                                    TelemetrySession telemetrySession) {
        this.strRes = strRes;
        this.emailNotificationFeatureService = emailNotificationFeatureService;
        this.htmlTemplateEngine = htmlTemplateEngine;
        this.fileService = fileService;
        this.emailNotificationFactory = emailNotificationFactory;
        this.treePathFactory = treePathFactory;
        this.metaDataUtils = metaDataUtils;
        this.emailNotificationTimeoutSupplier = emailNotificationTimeoutSupplier;
        this.emailNotificationModelProfileAdapter = emailNotificationModelProfileAdapter;
        this.telemetrySession = telemetrySession;
    }

    /**
     * Returns empty, so no email is sent for the task, when the type is disabled, the credentials
     * failed to decrypt, or the model has no entry for the type. The settings are loaded again on
     * each call.
     */
    @Override
    public Optional<TaskMessenger> createMessenger(Path logPath,
                                                   String dateString, BrandInformation brandInformation,
                                                   AccountInfo accountInfo, EmailSendStatus sendStatus, String taskLogPrefix,
                                                   NotificationType notificationType, IssueHandler issueHandler,
                                                   SettingsKeyCache settingsKeyCache) {

        EmailNotificationModel model =
                emailNotificationFeatureService.getStoredModelSettingsKeyLoaded(true, settingsKeyCache);
        if (emailNotificationFeatureService.isEnable(notificationType, model.getNotifications())) {
            if (model.getAuthenticationModel().isDecryptionError()) {
                // The problem is reported to the issue handler, and the method returns empty
                // instead of throwing.
                issueHandler.handle(Issue.error("email.disable.messenger"));
                return Optional.empty();
            }
            return notificationTypePresent(model, notificationType, accountInfo, logPath,
                    taskLogPrefix, dateString, sendStatus, brandInformation);
        }
        return Optional.empty();
    }

    private Optional<TaskMessenger> notificationTypePresent(EmailNotificationModel model,
                                                            NotificationType notificationType,
                                                            AccountInfo accountInfo, Path logPath, String taskLogPrefix,
                                                            String dateString, EmailSendStatus sendStatus, BrandInformation brandInformation) {
        // The sender's sendMail looks this type up in the model's notifications, so a sender is
        // built only when the stored model has an entry for it.
        if (model.getNotifications().containsKey(notificationType)) {
            // A missing account group or name becomes an empty string, and the messenger passes
            // these to the sender as the customer and schedule names.
            String group = accountInfo.getAccountGroup().orElse("");
            String accountName = accountInfo.getAccountName().orElse("");

            // The prefix and date string are joined into one path segment under logPath, so
            // "/logs" with "task-" and "x" gives "/logs/task-x"; the sender appends attachment
            // extensions to this path.
            Path logDir = logPath.resolve(taskLogPrefix + dateString);

            EmailNotificationSender emailNotificationSender =
                    new EmailNotificationSender(emailNotificationModelProfileAdapter.adaptIawProfiledSettings(model),
                                                logDir,
                                                emailNotificationFactory,
                                                strRes,
                                                brandInformation,
                                                htmlTemplateEngine,
                                                fileService,
                                                emailNotificationTimeoutSupplier,
                                                telemetrySession);

            return Optional.of(new EmailNotificationTaskMessenger(emailNotificationSender,
                                                                  notificationType,
                                                                  group,
                                                                  accountName,
                                                                  sendStatus)
            );
        }
        return Optional.empty();
    }

    public boolean isSupported() {
        return this.emailNotificationFeatureService.isSupported();
    }

    public boolean isEnabled(SettingStore settingStore) {
        return this.emailNotificationFeatureService.isEnabled(settingStore);
    }

    @Override
    public List<MetaDataItem> metaData(CancellationToken cancellationToken) {
        try {
            return Collections.singletonList(new MetaDataItem(treePathFactory.create("EmailModel.json"),
                emailNotificationFeatureService.toBytes()));
        } catch (IOException e) {
            LOGGER.error(strRes.format("json.failed.read.0", "EmailModel.json"), e);
            return Collections.emptyList();
        }
    }

    @Override
    public void restoreMetaData(Map<TreePath, byte[]> metaData) {
        metaDataUtils.restoreMeta(metaData, treePathFactory.create("EmailModel.json"));
    }
}
