/*
 * Generic report of what was selected, as an inclusions list and an exclusions list of any element
 * type. Both lists are stored as given and may be null.
 */
package com.jalvelio.dto.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonInclude(Include.NON_EMPTY)
public class SelectionReportModel<T> {

  /**
   * Under NON_EMPTY, a null or empty list is left out of the JSON.
   */
  private List<T> inclusions, exclusions;

  @JsonCreator
  public SelectionReportModel(
      @JsonProperty("inclusions") List<T> inclusions,
      @JsonProperty("exclusions") List<T> exclusions
  ) {
    this.inclusions = inclusions;
    this.exclusions = exclusions;
  }

  public List<T> getInclusions() {
    return inclusions;
  }

  public List<T> getExclusions() {
    return exclusions;
  }
}
