/*
 * Tracks progress of saving several logs: bytes done against the total, the log being saved, and
 * the logs that failed. progress and failed change this object in place and return it, so calls
 * can be chained.
 */
package com.jalvelio.ui.log;

import com.jalvelio.dto.log.Log;

import java.util.List;

public class SaveLogsResult {

    /**
     * Not final: progress and failed advance it.
     */
    private long position;
    private final long total;
    private final Log activeLog;
    private final List<Log> failedLogs;

    SaveLogsResult(long position, long total, Log activeLog, List<Log> failedLogs) {
        this.position = position;
        this.total = total;
        this.activeLog = activeLog;
        this.failedLogs = failedLogs;
    }

    public long getPosition() {
        return position;
    }

    public long getTotal() {
        return total;
    }

    public Log getActiveLog() {
        return activeLog;
    }

    public List<Log> getFailedLogs() {
        return failedLogs;
    }

    SaveLogsResult progress(long increment) {
        position += increment;
        return this;
    }

    /**
     * Counts the unsaved rest of a failed log as done, so position still reaches total. Example:
     * size 1000 with 400 already saved adds 600; a position past the size adds 0. failedLogs must
     * be mutable.
     */
    SaveLogsResult failed(Log log, long position, long size) {
        this.position += Math.max(0, size - position);
        failedLogs.add(log);
        return this;
    }
    
}
