package com.jalvelio.ui.backup.progress;

/**
 * Event for the completed backup with taskTime.
 */
public class BackupCompletedEvent {
  /**
   * Set once at construction, so every listener of one event sees the same task start time.
   */
  private final long taskTime;

  BackupCompletedEvent(long taskTime){
    this.taskTime = taskTime;
  }

  public long getTaskTime() {
    return taskTime;
  }
}
