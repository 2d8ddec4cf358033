/*
 * Converts one instant between epoch seconds, a compact UTC timestamp string and a local display
 * string. asString and getDate share the same pattern and the UTC zone, so their strings
 * round-trip at whole-second precision.
 */
package com.jalvelio.restore;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Locale;

public class RestoreDate {

    private final Instant instant;

    public RestoreDate(long dateInSeconds) {
        this.instant = Instant.ofEpochSecond(dateInSeconds);
    }

    public RestoreDate(Instant instant) {
        this.instant = instant;
    }

    public long getDateInSeconds() {
        return instant.getEpochSecond();
    }

    public String asString() {
        return DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withLocale(Locale.UK)
                .withZone(ZoneOffset.UTC).format(instant);
    }

    public String toDisplayString() {
        // Uses the JVM default zone, so the same instant displays differently on machines with
        // different zone settings.
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withLocale(Locale.UK)
                .withZone(ZoneId.systemDefault()).format(instant);
    }

    /**
     * Goes through epoch seconds, so any fraction of a second in the input is dropped, unlike the
     * Instant constructor, which keeps it.
     */
    public static RestoreDate fromInstant(Instant date) {
        return new RestoreDate(date.getEpochSecond());
    }

    public static Instant getDate(String date) {
        TemporalAccessor time =
                DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withLocale(Locale.UK)
                        .withZone(ZoneOffset.UTC).parse(date);
        return Instant.from(time);
    }

}
