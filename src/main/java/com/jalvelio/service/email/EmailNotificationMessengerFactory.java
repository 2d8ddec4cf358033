/*
 * Declares how a task messenger for one email notification is created from the model file path,
 * host name, brand and account data, send status, task name, notification type, issue handler and
 * a settings key cache. The Optional result lets an implementation return no messenger.
 */
package com.jalvelio.service.email;

import com.jalvelio.account.AccountInfo;
import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.common.brand.BrandInformation;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.dto.email.NotificationType;
import com.jalvelio.messages.TaskMessenger;

import java.nio.file.Path;
import java.util.Optional;

interface EmailNotificationMessengerFactory {
    Optional<TaskMessenger> createMessenger(final Path emailNotificationModelPath, final String hostname, final BrandInformation brandInformation,
                                            final AccountInfo accountInfo, final EmailSendStatus sendStatus, final String taskName, NotificationType notificationType,
                                            final IssueHandler issueHandler, final SettingsKeyCache settingsKeyCache);
}
