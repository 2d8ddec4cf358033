/*
 * Pairs a list of speed limits with a list of time slots; equality and hashing compare both lists
 * element by element and in order.
 */
package com.jalvelio.dto.throttle;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.List;

public class ThrottleScheduleDto {

  private List<SpeedLimitDto> speedLimits;
  private List<TimeSlotDto>   timeSlots;

  public ThrottleScheduleDto() {
    this(Lists.newArrayList(), Lists.newArrayList());
  }

  public ThrottleScheduleDto(List<SpeedLimitDto> speedLimits, List<TimeSlotDto> timeSlots) {
    // A null list becomes a new empty ArrayList, so the fields are never null. A non-null list is
    // stored as given, and the getters hand back that same list, so changes made through either
    // side show up in the schedule.
    this.speedLimits = speedLimits == null ? Lists.newArrayList() : speedLimits;
    this.timeSlots = timeSlots == null ? Lists.newArrayList() : timeSlots;
  }

  public List<SpeedLimitDto> getSpeedLimits() {
    return speedLimits;
  }

  public List<TimeSlotDto> getTimeSlots() {
    return timeSlots;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Uses instanceof rather than a class match, so an instance of a subclass can equal a plain
    // ThrottleScheduleDto.
    if (!(o instanceof ThrottleScheduleDto)) return false;
    ThrottleScheduleDto schedule = (ThrottleScheduleDto) o;
    return Objects.equal(getSpeedLimits(), schedule.getSpeedLimits()) && Objects.equal(
            getTimeSlots(), schedule.getTimeSlots());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(getSpeedLimits(), getTimeSlots());
  }
}
