/*
 * Immutable report entry for one applied filter, holding its name, numeric id, rule text and
 * directory name, which Jackson binds through the creator constructor.
 */
package com.jalvelio.dto.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(Include.NON_EMPTY)
public class FilterReportModel {

  private final String filterName;
  private final long filterId;
  private final String rule;
  private final String dirName;

  /**
   * Every value is stored as passed. filterId is a primitive long, so unlike the three strings it
   * cannot be null.
   */
  @JsonCreator
  public FilterReportModel(
      @JsonProperty("filterName") String filterName,
      @JsonProperty("filterId") long filterId,
      @JsonProperty("rule") String rule,
      @JsonProperty("dirName") String dirName
  ) {
    this.filterName = filterName;
    this.filterId = filterId;
    this.rule = rule;
    this.dirName = dirName;
  }

  public String getFilterName() {
    return filterName;
  }

  public long getFilterId() {
    return filterId;
  }

  public String getRule() {
    return rule;
  }

  public String getDirName() {
    return dirName;
  }
}
