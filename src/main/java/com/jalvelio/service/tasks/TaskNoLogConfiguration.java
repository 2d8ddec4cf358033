/*
 * Log configuration that records nothing: it hands out the empty log, ignores attach and close,
 * and always reports attached.
 */
package com.jalvelio.service.tasks;

class TaskNoLogConfiguration implements TaskLogConfiguration {


  @Override
  public TaskLog getMemoryLog() {
    return TaskLog.empty();
  }

  @Override
  public void attach(long taskDate) {
    // No-op
  }

  @Override
  public boolean isAttached() {
    return true;
  }


  @Override
  public void close() {
    // No-op
  }
}
