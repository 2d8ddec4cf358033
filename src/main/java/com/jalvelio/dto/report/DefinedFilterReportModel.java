/*
 * Immutable report entry for a defined filter, holding its name, pattern, inverse flag and filter
 * type. Jackson binds all four through the creator constructor, which does no checking.
 */
package com.jalvelio.dto.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(Include.NON_EMPTY)
public class DefinedFilterReportModel {

  private final String name;
  private final String pattern;
  private final boolean inverse;
  private final FilterType type;

  /**
   * Values are stored as given, so a null name, pattern or type is kept.
   */
  @JsonCreator
  public DefinedFilterReportModel(
      @JsonProperty("name") String name,
      @JsonProperty("pattern") String pattern,
      @JsonProperty("inverse") boolean inverse,
      @JsonProperty("type") FilterType type
  ) {
    this.name = name;
    this.pattern = pattern;
    this.inverse = inverse;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public String getPattern() {
    return pattern;
  }

  public boolean isInverse() {
    return inverse;
  }

  public FilterType getType() {
    return type;
  }

  /**
   * Kind of pattern the filter uses: WILDCARD, REGEX or TIME.
   */
  public enum FilterType {
    WILDCARD, REGEX, TIME
  }
}
