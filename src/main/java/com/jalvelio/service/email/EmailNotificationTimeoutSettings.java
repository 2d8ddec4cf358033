/*
 * Spring component that registers an integer setting under the key email.notification.timeout and
 * passes 300000 to IntegerSetting as its default.
 */
package com.jalvelio.service.email;

import com.jalvelio.settings.IntegerSetting;

import org.springframework.stereotype.Component;

@Component
public class EmailNotificationTimeoutSettings extends IntegerSetting {
    public static final String KEY = "email.notification.timeout";
    public static final int DEFAULT = 300000;

    public EmailNotificationTimeoutSettings() {
        super(KEY, DEFAULT);
    }
}
