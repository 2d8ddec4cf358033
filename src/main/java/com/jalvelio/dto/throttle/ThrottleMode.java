/*
 * Lists the three modes that a Throttle or a ThrottleRequest can be set to.
 */
package com.jalvelio.dto.throttle;

public enum ThrottleMode {
  PROFILED,
  TIMETABLE,
  OVERRIDE
}
