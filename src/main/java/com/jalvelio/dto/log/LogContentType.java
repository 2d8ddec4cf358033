/*
 * Log variants, each carrying a suffix for its file name; SUMMARY's suffix is "_summary".
 */
package com.jalvelio.dto.log;

public enum LogContentType {
    FULL(""), SUMMARY("_summary");

    private final String suffix;

    LogContentType(String suffix) {
        this.suffix = suffix;
    }

    public String getSuffix() {
        return suffix;
    }
}
