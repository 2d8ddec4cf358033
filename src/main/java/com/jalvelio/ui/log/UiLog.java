/*
 * View model that wraps a log and one of its loaded contents, exposing the values the log view
 * needs. It also chooses the empty-state text from the content type.
 */
package com.jalvelio.ui.log;

import com.jalvelio.dto.log.Log;
import com.jalvelio.dto.log.LogContent;
import com.jalvelio.dto.log.LogContentType;
import com.jalvelio.ui.UiText;

/**
 * UI view model for a log file
 */
class UiLog {

   /**
    * 1024 × 1024 = 1,048,576. isBig uses strictly greater, so content of exactly that size is not
    * big.
    */
   private static final long SMALL_THRESHOLD = 1024L * 1024L;

   private final Log log;
   private final LogContent content;
   private final UiText emptyText;

   public UiLog(Log log, LogContent content) {
      this.log = log;
      this.content = content;
      switch (content.getType()) {
         case FULL:
            this.emptyText = UiText.resource("ui.log.empty");
            break;
         case SUMMARY:
            this.emptyText = UiText.resource("ui.log.summary.empty");
            break;
         // Only FULL and SUMMARY have empty texts; any other type fails construction rather than
         // leaving emptyText unset.
         default:
            throw new IllegalStateException("unknown content type: " + content.getType());
      }
   }

   public Log getLog() {
      return log;
   }

   public LogContent getContent() {
      return content;
   }

   /**
    * Zero size counts as empty whatever the content type, and getEmptyText then supplies the
    * message to show.
    */
   public boolean isEmpty() {
      return content.getSize() == 0L;
   }

   public UiText getEmptyText() {
      return emptyText;
   }

   public boolean isBig() {
      return content.getSize() > SMALL_THRESHOLD;
   }

   public long getSize() {
      return content.getSize();
   }

   public String getName() {
      return content.getName();
   }

   public String getId() {
      return log.getId();
   }

   public LogContentType getType() {
      return content.getType();
   }
}
