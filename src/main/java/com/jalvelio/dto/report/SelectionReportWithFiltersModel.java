/*
 * Selection report that also lists the filters applied on the include and exclude sides, as
 * FilterReportModel entries. Jackson builds it through the creator constructor, reading the
 * inherited lists under the same inclusions and exclusions names.
 */
package com.jalvelio.dto.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonInclude(Include.NON_EMPTY)
public class SelectionReportWithFiltersModel<T> extends SelectionReportModel<T> {

  private List<FilterReportModel> includedFilters, excludedFilters;

  @JsonCreator
  public SelectionReportWithFiltersModel(
      @JsonProperty("inclusions") List<T> inclusions,
      @JsonProperty("exclusions") List<T> exclusions,
      @JsonProperty("includedFilters") List<FilterReportModel> includedFilters,
      @JsonProperty("excludedFilters") List<FilterReportModel> excludedFilters
  ) {
    // The parent stores the element lists; this class keeps only the two filter lists, which may
    // be null.
    super(inclusions, exclusions);
    this.includedFilters = includedFilters;
    this.excludedFilters = excludedFilters;
  }

  public List<FilterReportModel> getIncludedFilters() {
    return includedFilters;
  }

  public List<FilterReportModel> getExcludedFilters() {
    return excludedFilters;
  }
}
