/*
 * Three named modes, ALWAYS, PROCESSED and AUTO, with no behavior of their own.
 */
package com.jalvelio.backup;

public enum BackupExtraMode {
    ALWAYS,
    PROCESSED,
    AUTO
}
