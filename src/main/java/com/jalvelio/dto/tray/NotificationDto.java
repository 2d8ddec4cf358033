/*
 * Immutable tray notification that Jackson builds through the annotated constructor. The
 * constructor checks text and level, so no instance holds a null text or a level outside 0 to 3.
 * Only getters are exposed, and equals, hashCode and toString cover all three fields.
 */
package com.jalvelio.dto.tray;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * The message the tray shows to the user: its text, its level (0 to 3, as stored by the runner's
 * message level setting) and the time it was raised in milliseconds since the epoch.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class NotificationDto {

    /**
     * Both bounds are inclusive: the constructor accepts 0 through 3 and rejects -1 or 4.
     */
    public static final int MINIMUM_LEVEL = 0;
    public static final int MAXIMUM_LEVEL = 3;

    private final String text;
    private final int level;
    private final long timestamp;

    /**
     * A missing level or timestamp in JSON reads as 0 because both are primitives, and level 0
     * passes the range check.
     */
    @JsonCreator
    public NotificationDto(
            @JsonProperty(value = "text", required = true) String text,
            @JsonProperty("level") int level,
            @JsonProperty("timestamp") long timestamp
    ) {
        this.text = Preconditions.checkNotNull(text);
        // An out-of-range level fails with IllegalArgumentException; for example, level 5 gives
        // "level out of range: 5".
        Preconditions.checkArgument(level >= MINIMUM_LEVEL && level <= MAXIMUM_LEVEL, "level out of range: %s", level);
        this.level = level;
        this.timestamp = timestamp;
    }

    public String getText() {
        return text;
    }

    public int getLevel() {
        return level;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        NotificationDto that = (NotificationDto) o;
        return level == that.level &&
                timestamp == that.timestamp &&
                Objects.equals(text, that.text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, level, timestamp);
    }

    @Override
    public String toString() {
        return "NotificationDto{" +
                "text='" + text + '\'' +
                ", level=" + level +
                ", timestamp=" + timestamp +
                '}';
    }
}
