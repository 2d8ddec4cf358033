/*
 * Mutable request that names a ThrottleMode and an override speed. The no-arg constructor leaves
 * the mode null and overrideSpeed at 0. Because the speed is a primitive long rather than an
 * OptionalLong, an unset speed cannot be told apart from 0.
 */
package com.jalvelio.dto.throttle;

public class ThrottleRequest {

  private ThrottleMode mode;
  private long overrideSpeed;

  public ThrottleRequest() {}

  public ThrottleRequest(ThrottleMode mode, long overrideSpeed) {
    this.mode = mode;
    this.overrideSpeed = overrideSpeed;
  }

  public ThrottleMode getMode() {
    return mode;
  }

  public void setMode(ThrottleMode mode) {
    this.mode = mode;
  }

  public long getOverrideSpeed() {
    return overrideSpeed;
  }

  public void setOverrideSpeed(long overrideSpeed) {
    this.overrideSpeed = overrideSpeed;
  }

  @Override
  public String toString() {
    return "ThrottleRequest{" + "mode=" + mode + ", overrideSpeed=" + overrideSpeed + "}";
  }
}
