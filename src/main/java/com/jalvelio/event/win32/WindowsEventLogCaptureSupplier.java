package com.jalvelio.event.win32;

/**
 * Begins a new capture of the event log; each task takes its own at its start.
 */
@FunctionalInterface
public interface WindowsEventLogCaptureSupplier {

    /**
     * Errors logged before this call are not part of the returned capture.
     */
    WindowsEventLogCapture get();
}
