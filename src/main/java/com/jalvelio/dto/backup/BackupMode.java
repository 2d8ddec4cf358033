/*
 * Two modes a backup's metadata can record: FULL or INCREMENTAL.
 */
package com.jalvelio.dto.backup;

public enum BackupMode {
  FULL, INCREMENTAL
}
