/*
 * Reports progress in steps; Incrementer forwards one step per increment call to its callback,
 * which is the no-op EMPTY unless one is given or set later.
 */
package com.jalvelio.common.progress;

public interface StepProgressCallback {

  StepProgressCallback EMPTY = (stepCount) -> {};

  void progressBySteps(long stepCount);

  class Incrementer {

    StepProgressCallback callback;

    public Incrementer(StepProgressCallback callback) {
      this.callback = callback;
    }

    public Incrementer() {
      callback = EMPTY;
    }

    public void increment() {
      callback.progressBySteps(1);
    }

    public void setCallback(StepProgressCallback callback) {
      this.callback = callback;
    }
  }
}
