package com.jalvelio.ui.restore.progress;

/**
 * Event sent when the current Restore task has completed. This could mean it succeeded, it was
 * cancelled, or it failed, but whatever the result, it's no longer running.
 */
public class RestoreCompletedEvent {

  /**
   * Start time of the restore this event reports, or 0 when no progress or success update arrived
   * before completion.
   */
  private final long taskTime;

  RestoreCompletedEvent(long taskTime) {
    this.taskTime = taskTime;
  }

  public long getTaskTime() {
    return taskTime;
  }
}
