/*
 * Exposes the volume snapshot library's cleanup as a CleanupService bean, registered only when
 * NotWindowsCondition matches.
 */
package com.jalvelio.cleanup.services;

import com.jalvelio.config.NotWindowsCondition;
import com.jalvelio.dto.tasks.BackupInfo;
import com.talrotro.volsnap.service.VolumeSnapshotCleanupService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

@Service
@Conditional(NotWindowsCondition.class)
class VolumeSnapshotCleanupServiceWrapper implements CleanupService {

  private final VolumeSnapshotCleanupService service;

  @Autowired
  VolumeSnapshotCleanupServiceWrapper(final VolumeSnapshotCleanupService service) {
    this.service = service;
  }

  @Override
  public void cleanup(final List<BackupInfo> backupInfos) {
    // The backup list is ignored because the library's cleanup takes no arguments, so every call
    // runs the same cleanup whatever list is passed.
    service.cleanup();
  }
}
