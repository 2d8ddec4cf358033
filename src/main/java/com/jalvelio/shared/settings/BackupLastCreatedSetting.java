package com.jalvelio.shared.settings;

import com.jalvelio.settings.LongSetting;

import org.springframework.stereotype.Component;

/**
 * Backup.LastCreated - Timestamp of the last successful backup creation. A "successful backup
 * creation" imples that the backup contains at least some data and database creation has
 * commenced.
 */
@Component
public class BackupLastCreatedSetting extends LongSetting {
  public static final String KEY = "backup.last.created";
  public static final long MINIMUM = Long.MIN_VALUE;
  /**
   * -1 is the default when nothing has been stored; MINIMUM and MAXIMUM span the full long range,
   * so no bound is enforced.
   */
  public static final long DEFAULT = -1;
  public static final long MAXIMUM = Long.MAX_VALUE;

  public BackupLastCreatedSetting() {
    super(KEY, DEFAULT);
  }
}
