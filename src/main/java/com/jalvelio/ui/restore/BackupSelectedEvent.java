/*
 * Event exposing a backup selection that may be absent.
 */
package com.jalvelio.ui.restore;

import com.jalvelio.dto.tasks.BackupInfo;

import java.util.Optional;

public interface BackupSelectedEvent {
    Optional<BackupInfo> get();
}
