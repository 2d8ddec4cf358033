/*
 * Fixed snapshot of one task's display state, returned by a monitor's getTaskInfo. The controller
 * uses the heading, shows the stage with elapsed time in parentheses, and feeds progressText,
 * value and total to the progress bar.
 */
package com.jalvelio.ui.tasks.background;

public class BackgroundTaskInfo {

  private final String heading;
  private final String stage;
  /**
   * The controller divides this by 1000 with integer division before formatting it.
   */
  private final long elapsedTime;
  private final String progressText;
  private final long progressValue;
  private final long progressTotal;

  public BackgroundTaskInfo(
      String heading,
      String stage,
      long elapsedTime,
      String progressText,
      long progressValue,
      long progressTotal) {
    this.heading = heading;
    this.stage = stage;
    this.elapsedTime = elapsedTime;
    this.progressText = progressText;
    this.progressValue = progressValue;
    this.progressTotal = progressTotal;
  }

  public String getHeading() {
    return heading;
  }

  public String getStage() {
    return stage;
  }

  public long getElapsedTime() {
    return elapsedTime;
  }

  public String getProgressText() {
    return progressText;
  }

  public long getProgressValue() {
    return progressValue;
  }

  public long getProgressTotal() {
    return progressTotal;
  }
}
