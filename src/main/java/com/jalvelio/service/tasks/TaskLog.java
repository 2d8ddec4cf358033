package com.jalvelio.service.tasks;

/**
 * Append-only, index-addressable collection of task log messages.
 */
public interface TaskLog {

  /**
   * Log message.
   *
   * @param message the message involved in the logging operation.
   */
  void log(String message);


  /**
   * @return The number of log messages.
   */
  int getMessageCount();


  /**
   * @param index the position of the message.
   * @return The log message at the given index.
   */
  String getMessage(int index);


  /**
   * Return an empty TaskLog.
   *
   * @return The empty log.
   */
  static TaskLog empty() {
    // Always returns the same shared instance, so callers must not rely on identity to tell logs
    // apart.
    return EmptyTaskLog.INSTANCE;
  }
}
