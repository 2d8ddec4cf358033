/*
 * Migrates an email notification model from version 0 to version 1 and returns models of any other
 * version unchanged. During migration the backup notification settings are normalised first. Every
 * other notification type is then replaced by a copy of those backup settings with enabled set to
 * false. The work is done on a copied map, and the builder copies the input model, changing only
 * the version and the notifications.
 */
package com.jalvelio.service.email;

import com.jalvelio.dto.email.AttachmentModel;
import com.jalvelio.dto.email.AttachmentType;
import com.jalvelio.dto.email.EmailNotificationModel;
import com.jalvelio.dto.email.NotificationModel;
import com.jalvelio.dto.email.NotificationType;
import com.jalvelio.dto.email.NotifyStrategy;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Map;

class EmailNotificationUpgradeService {

    EmailNotificationModel upgrade(EmailNotificationModel emailNotificationModel) {
        if (emailNotificationModel.getVersion() == 0) {
            // Guava's newHashMap copies the entries, so the input model's map is left untouched.
            Map<NotificationType, NotificationModel> notifications = Maps.newHashMap(emailNotificationModel.getNotifications());

            // Upgrade notifications > backup notification model
            NotificationModel backupNotificationModel = upgradeNotificationModel_v1(NotificationType.BACKUP, notifications);
            notifications.put(NotificationType.BACKUP, backupNotificationModel);

            // Upgrade other notification models based on the backup settings
            for (NotificationType notificationType : NotificationType.values()) {
                // Skipping BACKUP keeps its normalised model. Every other type is overwritten
                // whether or not it already had an entry, so its earlier settings are dropped.
                if (notificationType != NotificationType.BACKUP) {
                    // Only enabled changes. If the backup model is disabled with ALWAYS and
                    // SUMMARY, each other type gets ALWAYS and the same attachments, but is
                    // disabled.
                    notifications.put(
                            notificationType,
                            new NotificationModel.Builder(backupNotificationModel)
                                    .enabled(false)
                                    .build()
                    );
                }
            }

            // Return upgraded model
            return new EmailNotificationModel.Builder(emailNotificationModel)
                    .version(1)
                    .notifications(notifications).build();
        }

        // Versions other than 0 come back as the same instance with nothing copied.
        return emailNotificationModel;
    }

    private NotificationModel upgradeNotificationModel_v1(NotificationType notificationType, Map<NotificationType, NotificationModel> notifications) {
        if (notifications.containsKey(notificationType)) {
            NotificationModel notificationModel = notifications.get(notificationType);
            // In version 1, "never notify" is expressed by the enabled flag instead of the
            // strategy. A NEVER model becomes disabled with ALWAYS and keeps its attachments.
            if (notificationModel.getNotify() == NotifyStrategy.NEVER) {
                return new NotificationModel(
                        false,
                        NotifyStrategy.ALWAYS,
                        notificationModel.getAttachments()
                );
            }

            // Any other existing backup model is kept unchanged, including its enabled flag.
            return notificationModel;
        }

        // With no backup entry, the default is disabled with ALWAYS, plus an attachment model set
        // to false that lists only SUMMARY.
        return new NotificationModel(
                false,
                NotifyStrategy.ALWAYS,
                new AttachmentModel(
                        false,
                        ImmutableList.of(AttachmentType.SUMMARY)
                )
        );
    }
}
