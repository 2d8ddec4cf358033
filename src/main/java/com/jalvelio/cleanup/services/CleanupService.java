/*
 * Contract for a cleanup step that is given the current backup infos.
 */
package com.jalvelio.cleanup.services;

import com.jalvelio.dto.tasks.BackupInfo;

import java.util.List;

public interface CleanupService {

  void cleanup(List<BackupInfo> backupInfos);
}
