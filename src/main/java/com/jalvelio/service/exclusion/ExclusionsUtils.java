/*
 * Converts exclusion dates between yyyy-MM-dd strings and Instants, using the system default time
 * zone.
 */
package com.jalvelio.service.exclusion;

import com.google.common.base.Strings;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

public class ExclusionsUtils {

  public static final String STORE_DATE_MASK = "yyyy-MM-dd";

  /**
   * Formats and parses in the system default zone, so the same string can map to different
   * Instants on machines in different zones.
   */
  private static final DateTimeFormatter storeDateFormat = DateTimeFormatter.ofPattern(
      STORE_DATE_MASK).withZone(
      ZoneId.systemDefault());

  public static Optional<Instant> loadOptionalDateFromProperties(String dateString) {

    // Null and empty strings both mean no date exclusion.
    final boolean dateExclusionsApply = !Strings.isNullOrEmpty(dateString);

    if (dateExclusionsApply){
      return Optional.of(dateStringToInstant(dateString));
    }

    return Optional.empty();
  }

  public static Instant dateStringToInstant(String dateString) {
    // The parsed date is taken at the start of the day in the formatter's zone; a malformed string
    // throws DateTimeParseException.
    return LocalDate.from(storeDateFormat.parse(dateString)).atStartOfDay()
        .atZone(storeDateFormat.getZone()).toInstant();
  }

  public static String instantToDateString(Instant instant){
    // Drops the time of day, so any Instant within one local day formats to that day's string.
    return storeDateFormat.format(instant);
  }
}
