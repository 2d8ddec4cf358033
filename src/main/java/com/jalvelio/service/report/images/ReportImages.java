/*
 * Lists the image file names that a generated report folder must hold. BackupReportGenerator
 * reuses a stored backup report only when every one of these files exists next to the report
 * document.
 */
package com.jalvelio.service.report.images;

public enum ReportImages {
    REPORT_CALENDAR("calendar.png"),
    REPORT_CLOCK("clock.png"),
    REPORT_LOGO("report_logo.png"),
    UP_ARROW_RED("up_red.png"),
    DOWN_ARROW_RED("down_red.png"),
    INCLUSIONS("inclusions.png"),
    EXCLUSIONS("exclusions.png"),
    UNSELECTED("unselected.png"),
    FILTER("filter.png"),
    CONFIGURATION("configuration.png"),
    INFO("info.png");

    private final String name;
    ReportImages(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
