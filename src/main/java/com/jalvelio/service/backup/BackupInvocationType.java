/*
 * Kinds of backup start, each paired with a string resource key for the message that announces it.
 */
package com.jalvelio.service.backup;

public enum BackupInvocationType {

  MANUAL("manual.backup.started.on.0"),
  SCHEDULE("scheduled.backup.started.on.0"),
  CONDITIONAL("conditional.backup.started.on.0");

  private final String messageKey;

  BackupInvocationType(String messageKey) {
    this.messageKey = messageKey;
  }

  public String getMessageKey() {
    return messageKey;
  }
}
