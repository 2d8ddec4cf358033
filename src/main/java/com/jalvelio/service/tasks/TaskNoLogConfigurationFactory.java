/*
 * Spring bean returning a new TaskNoLogConfiguration on every create call.
 */
package com.jalvelio.service.tasks;

import org.springframework.stereotype.Component;

@Component
public class TaskNoLogConfigurationFactory implements TaskLogConfigurationFactory
{
   @Override
   public TaskLogConfiguration create()
   {
      return new TaskNoLogConfiguration();
   }
}
