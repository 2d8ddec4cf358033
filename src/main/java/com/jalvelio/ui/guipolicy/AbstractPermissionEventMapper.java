package com.jalvelio.ui.guipolicy;

import java.security.Permission;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Function;

/**
 * A base for mappers to convert permission events to strings for the consumer.
 *
 * <p>Provides convenience methods for appending a standard timestamp and location to events before
 * they are sent to the consumer. It detects and differentiates new stacks from previously seen
 * ones.
 */
abstract class AbstractPermissionEventMapper<PERMISSION extends Permission>
    implements Function<PermissionEvent<? extends PERMISSION>, String> {

  private final Object lock = new Object();
  /**
   * SimpleDateFormat is not thread safe, so every use goes through the lock in appendTimestamp;
   * the pattern ends in two spaces to separate the message.
   */
  private static final DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS  ");
  private int lastLoggedStackTraceId = -1;

  /**
   * Appends a formatted timestamp to a string builder.
   *
   * @param sb the builder for the timestamp
   */
  void appendTimestamp(StringBuilder sb) {
    synchronized (format) { // synchronized in case formatting isn't thread safe
      sb.append(format.format(new Date()));
    }
  }

  /**
   * Appends a formatted location string to a string builder.
   *
   * <p>The location includes the first "relevant" frame determined using a {@link
   * TalrotroFramePredicate}.
   *
   * <p>If the stack that led to this event has been logged, only its {@link StackTrace#getId()} is
   * logged, otherwise a marker is lodged so the stack is not re-logged.
   *
   * @param sb the builder for the location
   * @param e the event represented in the location string
   */
  void appendLocation(StringBuilder sb, PermissionEvent<? extends PERMISSION> e) {
    // The full stack is written only the first time an id above the highest logged one is seen;
    // ids are assumed to increase, so an older or repeated id logs just "[id]".
    boolean writeStackTrace = false;
    // Check and update are one atomic step so two threads cannot both decide to write the same
    // stack.
    synchronized (lock) {
      if (e.getStackTrace().getId() > lastLoggedStackTraceId) {
        lastLoggedStackTraceId = e.getStackTrace().getId();
        writeStackTrace = true;
      }
    }
    sb.append(" at");
    e.getStackTrace()
        .firstFrame(new TalrotroFramePredicate())
        .ifPresent(
            frame -> {
              sb.append(' ');
              sb.append(frame.toString());
            });
    if (writeStackTrace) {
      sb.append(':');
      sb.append(System.lineSeparator());
      sb.append(e.getStackTrace().formatAbbreviated());
      // Removes the trailing line separator left by formatAbbreviated so the consumer can add its
      // own line end.
      sb.setLength(sb.length() - System.lineSeparator().length());
    } else {
      sb.append(" [");
      sb.append(e.getStackTrace().getId());
      sb.append(']');
    }
  }
}
