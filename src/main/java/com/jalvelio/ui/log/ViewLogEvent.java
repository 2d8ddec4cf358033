/*
 * Immutable event value carrying a prefix, a time and whether activation was requested for viewing
 * a log.
 */
package com.jalvelio.ui.log;

/**
 * Event fired when a log file is about to be viewed.
 *
 */
public class ViewLogEvent {

   private final long time;
   private final String prefix;
   private final boolean activationRequested;

   /**
    * Argument order (prefix, time, flag) differs from field order, so callers pass time second.
    */
   public ViewLogEvent(String prefix, long time, boolean activationRequested) {
      this.prefix = prefix;
      this.time = time;
      this.activationRequested = activationRequested;
   }

   public String getPrefix() {
      return prefix;
   }

   public long getTime() {
      return time;
   }

   public boolean isActivationRequested() {
      return activationRequested;
   }
}
