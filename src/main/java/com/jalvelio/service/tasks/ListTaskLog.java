/*
 * Collects task log messages in memory in the order they were logged.
 */
package com.jalvelio.service.tasks;

import java.util.ArrayList;
import java.util.List;

public class ListTaskLog implements TaskLog
{
   private final List<String> messages = new ArrayList<>();

   @Override
   public int getMessageCount()
   {
      return messages.size();
   }

   @Override
   public String getMessage(final int idx)
   {
      // An index at or past the end yields an empty string instead of an exception.
      if (idx >= messages.size())
      {
         return "";
      }
      return messages.get(idx);
   }

   @Override
   public void log(final String message)
   {
      messages.add(message);
   }
}
