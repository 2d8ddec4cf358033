package com.jalvelio.event.win32;

import java.util.Collections;
import java.util.List;

/**
 * Reads the error events that a Windows event log received since the capture began (e.g. since a
 * backup started).
 */
public interface WindowsEventLogCapture {

    /**
     * Capture of platforms without an event log: it never finds an error.
     */
    WindowsEventLogCapture DISABLED = (eventSource, eventId) -> Collections.emptyList();

    /**
     * @param eventSource the source that logged the events, e.g. "VSS"
     * @param eventId     the event id, e.g. 8193
     * @return the texts of the error events of that source and id since the capture began, oldest
     * first.
     */
    List<String> getErrors(String eventSource, int eventId);
}
