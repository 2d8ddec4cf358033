/*
 * Report output formats, each with its file extension; for example, PDF gives "pdf".
 */
package com.jalvelio.dto.report;

public enum ReportFormats {
  PDF("pdf"),
  HTML("html");

  private final String extension;

  ReportFormats(final String extension) {
    this.extension = extension;
  }

  public String getExtension() {
    return extension;
  }
}
