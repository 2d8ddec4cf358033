/*
 * Wraps an instant at whole-second precision and converts it to and from a compact UTC timestamp
 * string. It also offers a local-time form for display.
 */
package com.jalvelio.service.stubs;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Locale;

public class ArchiveDate {

    private final Instant instant;

    private ArchiveDate(long dateInSeconds) {
        // Sub-second parts are lost because fromInstant passes only epoch seconds, so an instant
        // 1.9 seconds after the epoch is stored as 1 second.
        instant = Instant.ofEpochSecond(dateInSeconds);
    }

    public static ArchiveDate fromInstant(Instant date) {
        return new ArchiveDate(date.getEpochSecond());
    }

    public static Instant getDate(String date) {
        TemporalAccessor time = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
                .withLocale(Locale.UK)
                .withZone(ZoneOffset.UTC)
                .parse(date);
        // Parses in UTC, the zone asString formats in, so parsing asString's output returns the
        // stored instant.
        return Instant.from(time);
    }

    long getDateInSeconds() {
        return instant.getEpochSecond();
    }

    String asString() {
        return DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
                .withLocale(Locale.UK)
                .withZone(ZoneOffset.UTC)
                .format(instant);
    }

    String toDisplayString() {
        // Uses the system default zone, unlike asString, so on a machine not set to UTC the
        // displayed time differs from the stored string.
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                .withLocale(Locale.UK)
                .withZone(ZoneId.systemDefault())
                .format(instant);
    }

}
