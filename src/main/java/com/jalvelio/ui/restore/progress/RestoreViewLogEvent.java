package com.jalvelio.ui.restore.progress;

import com.jalvelio.ui.log.ViewLogEvent;

/**
 * Event indicating request to view the Restore log.
 */
public class RestoreViewLogEvent extends ViewLogEvent {

  /**
   * Instantiate event for given time, optionally requesting activation.
   *
   * @param time time for which to select log
   * @param activationRequested whether activation is requested
   */
  public RestoreViewLogEvent(long time, boolean activationRequested) {
    // The restore log is selected under the name Restore together with the task time.
    super("Restore", time, activationRequested);
  }
}
