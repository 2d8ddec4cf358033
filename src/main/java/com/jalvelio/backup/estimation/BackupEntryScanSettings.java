/*
 * Supplies one scan setting: whether missing profiled inclusions get logged.
 */
package com.jalvelio.backup.estimation;

public interface BackupEntryScanSettings {
    boolean logMissingProfiledInclusions();
}
