package com.jalvelio.systemstate;

/**
 * Service to cleanup files temporarily created by system state backups on mount points
 */
public interface SystemStateCleanupService {
  /**
   * Perform cleanup of temporary files written by system state
   * backups
   */
  void cleanup();
}
