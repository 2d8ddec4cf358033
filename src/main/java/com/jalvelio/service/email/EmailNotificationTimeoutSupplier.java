/*
 * Single-method source of the email notification timeout in milliseconds, handed to
 * EmailNotificationSender.
 */
package com.jalvelio.service.email;

interface EmailNotificationTimeoutSupplier {
    int getTimeoutInMilliseconds();
}
