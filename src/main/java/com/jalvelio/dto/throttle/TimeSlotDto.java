/*
 * Describes one slot by a start and end day, a start and end time and an int speed-limit id, and
 * Jackson builds it through the annotated constructor. NON_EMPTY inclusion leaves null days or
 * times out when writing JSON. Equality and hashing use all five values: days are compared by
 * identity because DayOfWeek is an enum, and times are compared null-safely.
 */
package com.jalvelio.dto.throttle;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

import java.time.DayOfWeek;
import java.time.LocalTime;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class TimeSlotDto {

  private DayOfWeek startDay;
  private DayOfWeek endDay;
  private LocalTime startTime;
  private LocalTime endTime;
  /**
   * The id field is written to JSON under the name speedLimit, the same name the constructor reads
   * it from.
   */
  @JsonProperty("speedLimit")
  private int       speedLimitId;

  @JsonCreator
  public TimeSlotDto(@JsonProperty("startDay") DayOfWeek startDay,
          @JsonProperty("endDay") DayOfWeek endDay,
          @JsonProperty("startTime") LocalTime startTime,
          @JsonProperty("endTime") LocalTime endTime,
          @JsonProperty("speedLimit") int speedLimitId) {
    // Stores the values as given with no check, so null days or times and an end that comes before
    // the start are all accepted.
    this.startDay = startDay;
    this.endDay = endDay;
    this.startTime = startTime;
    this.endTime = endTime;
    this.speedLimitId = speedLimitId;
  }

  public DayOfWeek getStartDay() {
    return startDay;
  }

  public DayOfWeek getEndDay() {
    return endDay;
  }

  public LocalTime getStartTime() {
    return startTime;
  }

  public LocalTime getEndTime() {
    return endTime;
  }

  public int getSpeedLimitId() {
    return speedLimitId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // instanceof lets subclass instances compare equal. The startDay and endDay checks use ==,
    // which is exact for enum constants and is also true when both values are null.
    if (!(o instanceof TimeSlotDto)) return false;
    TimeSlotDto timeSlot = (TimeSlotDto) o;
    return getSpeedLimitId() == timeSlot.getSpeedLimitId() && getStartDay() == timeSlot.getStartDay() && getEndDay() == timeSlot.getEndDay() && Objects.equal(
            getStartTime(), timeSlot.getStartTime()) && Objects.equal(getEndTime(),
                                                                      timeSlot.getEndTime());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(getStartDay(),
                            getEndDay(),
                            getStartTime(),
                            getEndTime(),
                            getSpeedLimitId());
  }
}
