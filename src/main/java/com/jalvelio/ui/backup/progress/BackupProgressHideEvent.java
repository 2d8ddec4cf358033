package com.jalvelio.ui.backup.progress;

/**
 * Backup - Ability to hide the Progress UI without cancellation
 */
public class BackupProgressHideEvent {
}
