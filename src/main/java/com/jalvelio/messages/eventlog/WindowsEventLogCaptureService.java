/*
 * Collects the error messages that one event source wrote to the Windows Application log after
 * this object was created. The capture start is taken once in the constructor; getErrors walks the
 * log newest first, skips records of other types, sources or ids, and stops at the first record
 * older than that start. A Win32 failure while reading is logged, and the errors gathered up to
 * then are still returned.
 */
package com.jalvelio.messages.eventlog;

import com.jalvelio.common.StringResource;
import com.jalvelio.event.win32.WindowsEventLogCapture;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinNT;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Captures the Windows Application event log from the moment it is created: getErrors reads the
 * log newest first and stops at the first record written before the capture began.
 */
public class WindowsEventLogCaptureService implements WindowsEventLogCapture {
    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsEventLogCaptureService.class);
    private static final String APPLICATION_LOG = "Application";

    private final StringResource strRes;
    /** Seconds since 1970, as event log records carry their time. */
    private final long captureStartSeconds;

    public WindowsEventLogCaptureService(StringResource strRes) {
        this.strRes = strRes;
        // Truncated to whole seconds, so a record stamped in the same second still counts: created
        // at 1000.9 s gives 1000, and a record at 1000 is not older.
        this.captureStartSeconds = System.currentTimeMillis() / 1000L;
    }

    @Override
    public List<String> getErrors(String eventSource, int eventId) {
        final List<String> errors = Lists.newArrayList();
        Advapi32Util.EventLogIterator iterator = null;
        try {
            // Reading backwards is what makes the break below sound: once one record predates the
            // start, every later one does too.
            iterator = new Advapi32Util.EventLogIterator(null, APPLICATION_LOG, WinNT.EVENTLOG_BACKWARDS_READ);
            while (iterator.hasNext()) {
                final Advapi32Util.EventLogRecord record = iterator.next();
                if (record.getRecord().TimeGenerated.longValue() < captureStartSeconds) {
                    break;
                }
                if (record.getType() == Advapi32Util.EventLogType.Error
                        && eventSource.equalsIgnoreCase(record.getSource())
                        && (record.getEventId() & 0xFFFF) == eventId) {
                    errors.add(describe(record));
                }
            }
        } catch (Win32Exception e) {
            LOGGER.warn(strRes.format("event.log.0.could.not.be.read.1", APPLICATION_LOG, e.getMessage()), e);
        } finally {
            if (iterator != null) {
                // Closed in finally so the log handle is released even when reading fails.
                iterator.close();
            }
        }
        // Read newest first; reported oldest first.
        return Lists.reverse(errors);
    }

    private static String describe(Advapi32Util.EventLogRecord record) {
        final String[] strings = record.getStrings();
        if (strings == null || strings.length == 0) {
            // With no insertion strings the text falls back to source and id, e.g. "Backup 100".
            return record.getSource() + " " + (record.getEventId() & 0xFFFF);
        }
        // Null strings are dropped and the rest joined with single spaces.
        return Joiner.on(' ').join(Arrays.stream(strings).filter(Objects::nonNull).iterator());
    }
}
