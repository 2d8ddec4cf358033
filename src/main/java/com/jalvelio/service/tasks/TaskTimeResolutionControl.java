/*
 * Task time resolution check, with shared no-op control and factory instances.
 */
package com.jalvelio.service.tasks;

public interface TaskTimeResolutionControl {

  TaskTimeResolutionControl NULL = () -> {
  };

  void ensureTaskResolutionIsMet();

  interface Factory {

    Factory NULL = () -> TaskTimeResolutionControl.NULL;

    TaskTimeResolutionControl create();
  }
}
