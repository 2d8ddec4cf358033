/*
 * Contract for adjusting an email model according to profiled settings.
 */
package com.jalvelio.service.email;

import com.jalvelio.dto.email.EmailNotificationModel;

interface EmailNotificationModelProfileAdapter {
    EmailNotificationModel adaptIawProfiledSettings(EmailNotificationModel emailModel);
}
