/*
 * Contract for a monitored task: polled for running state, queried for info (empty once the task
 * ends), stopped from its row.
 */
package com.jalvelio.ui.tasks.background;

import java.util.Optional;

public interface BackgroundTaskMonitorService {
  boolean isRunning();

  Optional<BackgroundTaskInfo> getTaskInfo();

  void stop();
}
