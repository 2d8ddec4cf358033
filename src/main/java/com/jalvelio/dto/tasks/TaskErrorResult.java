/*
 * Reports a failed or cancelled task as a required exit code plus an optional message, with
 * equality and hashing over both.
 */
package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TaskErrorResult {
    /**
     * Exit codes that callers can compare against getExitCode; the class itself does not limit
     * exitCode to these.
     */
    public static final int CANCELLED = 21; // NOSONAR
    public static final int FAILED = 22; // NOSONAR

    @JsonProperty(required = true)
    private int exitCode;
    private String message;

    public int getExitCode() {
        return exitCode;
    }

    public void setExitCode(int value) {
        this.exitCode = value;
    }

    /**
     * A null message reads as an empty string, so equals and hashCode, which go through this
     * getter, treat unset and empty messages as the same.
     */
    public String getMessage() {
        if (message == null) {
            return "";
        }
        return message;
    }

    public void setMessage(String value) {
        this.message = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TaskErrorResult that = (TaskErrorResult) o;

        if (this.getExitCode() != that.getExitCode()) {
            return false;
        }
        return this.getMessage().equals(that.getMessage());
    }

    @Override
    public int hashCode() {
        int result = this.getExitCode();
        result = 31 * result + this.getMessage().hashCode();
        return result;
    }
}
