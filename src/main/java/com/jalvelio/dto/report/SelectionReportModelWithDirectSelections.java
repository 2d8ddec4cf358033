/*
 * Extends the selection report with direct inclusions and exclusions of a second element type T,
 * while the inherited lists hold type E. All four lists are stored as passed.
 */
package com.jalvelio.dto.report;

import java.util.List;

public class SelectionReportModelWithDirectSelections<T, E> extends SelectionReportModel<E> {

  private final List<T> directInclusions;
  private final List<T> directExclusions;

  public SelectionReportModelWithDirectSelections(
      List<T> directInclusions,
      List<T> directExclusions,
      List<E> inclusions,
      List<E> exclusions
  ) {
    super(inclusions, exclusions);
    this.directInclusions = directInclusions;
    this.directExclusions = directExclusions;
  }

  public List<T> getDirectInclusions() {
    return directInclusions;
  }

  public List<T> getDirectExclusions() {
    return directExclusions;
  }
}
