/*
 * Turns an optional enum into its lowercase constant name, or an empty string when absent.
 */
package com.jalvelio.service.report;

import java.util.Optional;

public class ReportUtils {

  public static <T extends Enum<T>> String getEnumName(Optional<T> error) {
    return error.map(Enum::name).map(String::toLowerCase).orElse("");
  }
}
