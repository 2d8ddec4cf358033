/*
 * Thread assertions for Swing code. Each check logs and then throws an IllegalStateException when
 * it is called on the wrong side of the event dispatch thread.
 */
package com.jalvelio.ui;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UiPreconditions {

   private static Logger LOGGER = LoggerFactory.getLogger(UiPreconditions.class);
   
   public void checkUiThread() {
      if (!SwingUtilities.isEventDispatchThread()) {
         fail("Must be on event dispatch thread.");
      }
   }

   public void checkBackgroundThread() {
      if (SwingUtilities.isEventDispatchThread()) {
         fail("Must be on background thread.");
      }
   }
   
   private void fail(String error) {
      IllegalStateException exception = new IllegalStateException(error);
      // Logging together with the exception records the stack of the violating call even if the
      // caller catches the exception.
      LOGGER.error(error, exception);
      throw exception;
   }
}
