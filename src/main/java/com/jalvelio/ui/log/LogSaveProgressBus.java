/*
 * Publishes SaveLogsResult snapshots of log saving progress.
 */
package com.jalvelio.ui.log;

public interface LogSaveProgressBus {

    void publish(SaveLogsResult result);

}
