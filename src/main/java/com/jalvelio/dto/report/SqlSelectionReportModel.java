/*
 * Groups selection reports by string key in instanceMap, next to one report of directSelections
 * whose elements are strings. Both are stored as given, and this class has no Jackson annotations.
 */
package com.jalvelio.dto.report;

import java.util.Map;

public class SqlSelectionReportModel<T> {

  private Map<String, SelectionReportModel<T>> instanceMap;
  private SelectionReportModel<String> directSelections;

  public SqlSelectionReportModel(
      Map<String, SelectionReportModel<T>> instanceMap,
      SelectionReportModel<String> directSelections
  ) {
    this.instanceMap = instanceMap;
    this.directSelections = directSelections;
  }

  public Map<String, SelectionReportModel<T>> getInstanceMap() {
    return instanceMap;
  }

  public SelectionReportModel<String> getDirectSelections() {
    return directSelections;
  }
}
