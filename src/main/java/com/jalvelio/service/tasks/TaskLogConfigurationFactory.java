package com.jalvelio.service.tasks;

/**
 * Source of per-task log configurations.
 */
public interface TaskLogConfigurationFactory {

  /**
   * Create a log configuration.
   *
   * @return The TaskLogConfiguration. Never null.
   * @see TaskLogConfiguration
   */
  TaskLogConfiguration create();
}
