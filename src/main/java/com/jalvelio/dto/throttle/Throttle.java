/*
 * Mutable snapshot of throttle state: four independent optional speeds and a ThrottleMode, with no
 * logic here choosing which speed applies. The no-arg constructor starts every speed empty and
 * leaves the mode null. The full constructor and the setters store whatever they are given, so a
 * null OptionalLong can replace an empty one.
 */
package com.jalvelio.dto.throttle;

import java.util.OptionalLong;

public class Throttle {

  /**
   * OptionalLong.empty() marks a speed that is not set, which is different from a speed that is
   * set to 0.
   */
  private OptionalLong profiledSpeed   = OptionalLong.empty();
  private OptionalLong timetableSpeed  = OptionalLong.empty();
  private OptionalLong minimumSpeed    = OptionalLong.empty();
  private OptionalLong overrideSpeed   = OptionalLong.empty();
  private ThrottleMode mode;

  public Throttle() {
  }

  @SuppressWarnings("SameParameterValue")
  public Throttle(OptionalLong profiledSpeed,
          OptionalLong timetableSpeed,
          OptionalLong minimumSpeed,
          OptionalLong overrideSpeed,
          ThrottleMode mode) {
    this.profiledSpeed = profiledSpeed;
    this.timetableSpeed = timetableSpeed;
    this.minimumSpeed = minimumSpeed;
    this.overrideSpeed = overrideSpeed;
    this.mode = mode;
  }

  public OptionalLong getProfiledSpeed() {
    return profiledSpeed;
  }

  public void setProfiledSpeed(OptionalLong profiledSpeed) {
    this.profiledSpeed = profiledSpeed;
  }

  public OptionalLong getTimetableSpeed() {
    return timetableSpeed;
  }

  public void setTimetableSpeed(OptionalLong timetableSpeed) {
    this.timetableSpeed = timetableSpeed;
  }

  public OptionalLong getMinimumSpeed() {
    return minimumSpeed;
  }

  public void setMinimumSpeed(OptionalLong minimumSpeed) {
    this.minimumSpeed = minimumSpeed;
  }

  public OptionalLong getOverrideSpeed() {
    return overrideSpeed;
  }

  public void setOverrideSpeed(OptionalLong overrideSpeed) {
    this.overrideSpeed = overrideSpeed;
  }

  public ThrottleMode getMode() {
    return mode;
  }

  public void setMode(ThrottleMode mode) {
    this.mode = mode;
  }

  @Override
  public String toString() {
    // Prints each OptionalLong through its own toString, so unset speeds show as
    // OptionalLong.empty.
    return "Throttle{"
           + "profiledSpeed="
           + profiledSpeed
           + ", timetableSpeed="
           + timetableSpeed
           + ", minimumSpeed="
           + minimumSpeed
           + ", overrideSpeed="
           + overrideSpeed
           + ", mode="
           + mode
           + "}";
  }
}
