/*
 * Immutable pair of an int id and a speed in bytes per second, which Jackson builds through the
 * annotated constructor, reading and writing the speed under the JSON name speed. ALWAYS inclusion
 * writes both properties even when they hold 0.
 */
package com.jalvelio.dto.throttle;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A speed limit in bytes per second, identified by an ID.
 */
@JsonInclude(JsonInclude.Include.ALWAYS)
public class SpeedLimitDto {

  private final int  id;
  @JsonProperty("speed")
  private final long speedInBytesPerSecond;

  @JsonCreator
  public SpeedLimitDto(@JsonProperty("id") int id,
          @JsonProperty("speed") long speedInBytesPerSecond) {
    this.id = id;
    this.speedInBytesPerSecond = speedInBytesPerSecond;
  }

  public int getId() {
    return id;
  }

  public long getSpeedInBytesPerSecond() {
    return speedInBytesPerSecond;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final SpeedLimitDto that = (SpeedLimitDto) o;

    if (id != that.id) return false;
    return speedInBytesPerSecond == that.speedInBytesPerSecond;
  }

  @Override
  public int hashCode() {
    // Combines the id with the speed folded to 32 bits. For example, id=2 and speed=1000 give
    // 31*2+1000=1062.
    int result = id;
    result = 31 * result + (int) (speedInBytesPerSecond ^ (speedInBytesPerSecond >>> 32));
    return result;
  }
}
