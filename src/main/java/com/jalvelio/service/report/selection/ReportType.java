package com.jalvelio.service.report.selection;

/**
 * Kind of selection report: made from the live (current) settings or from the settings stored
 * with a backup. The type text is part of the report file name, for example "live".
 */
public enum ReportType {
    LIVE("live"),
    BACKUP("backup");

    private final String type;

    ReportType(final String type) {
        this.type = type;
    }

    /**
     * Type text used in the report file name, for example "backup".
     */
    public String getType() {
        // The lowercase text that goes into the report file name, not the constant's name().
        return type;
    }
}
