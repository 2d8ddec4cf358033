/*
 * Wraps an Instant and converts it between epoch seconds, a compact UTC stamp and a local display
 * text.
 */
package com.jalvelio.backup;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Locale;

public class BackupDate {
    private final Instant instant;

    public BackupDate(final long dateInSeconds) {
        this.instant = Instant.ofEpochSecond(dateInSeconds);
    }

    public BackupDate(final Instant instant) {
        this.instant = instant;
    }

    public long getDateInSeconds() {
        return instant.getEpochSecond();
    }
    /**
     * Formats in UTC with pattern yyyyMMddHHmmss, so epoch second 0 gives 19700101000000; getDate
     * parses this same form back.
     */
    public String asString() {
        return DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
                .withLocale(Locale.UK)
                .withZone(ZoneOffset.UTC)
                .format(instant);
    }
    /**
     * Uses the JVM default time zone, so the same backup shows different text on machines set to
     * different zones.
     */
    public String toDisplayString() {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                .withLocale(Locale.UK)
                .withZone(ZoneId.systemDefault())
                .format(instant);
    }
    public static BackupDate fromInstant(final Instant date) {
        return new BackupDate(date.getEpochSecond());
    }
    /**
     * Parses the UTC yyyyMMddHHmmss form that asString produces; text in any other shape makes the
     * formatter throw a DateTimeParseException.
     */
    public static Instant getDate(final String date) {
        final TemporalAccessor time = DateTimeFormatter
                .ofPattern("yyyyMMddHHmmss")
                .withLocale(Locale.UK)
                .withZone(ZoneOffset.UTC)
                .parse(date);
        return Instant.from(time);
    }

}
