package com.jalvelio.service.tasks;

/**
 * Lifecycle for a task log: obtain it, attach it to a task date, then close it.
 */
public interface TaskLogConfiguration extends AutoCloseable {

  /**
   * Return the in-memory log.
   *
   * @return The TaskLog never null.
   * @see TaskLog
   */
  TaskLog getMemoryLog();

  /**
   * Attach and initialise the log to the specified task date.
   *
   * @param taskDate The task date to associate the log with.
   */
  void attach(long taskDate);

  /**
   * Determine whether the TaskLog is attached to the configuration.
   *
   * @return true if attached, false otherwise.
   * @see #attach(long)
   */
  boolean isAttached();
  /**
   * Close the log and release any associated resources.
   */
  @Override
  void close();
}
