package com.jalvelio.service.tasks;

/**
 * Factory that returns a new no-op log configuration on each create call.
 */
public class TaskNoLogConfigurationFactory implements TaskLogConfigurationFactory {


  @Override
  public TaskLogConfiguration create() {
    return new TaskNoLogConfiguration();
  }
}
