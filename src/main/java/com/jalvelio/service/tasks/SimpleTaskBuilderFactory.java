/*
 * Spring component that hands out builders for SimpleTask instances. A builder collects optional
 * settings through fluent with-methods. The first time a getter reads an unset setting, it fills
 * in a default and keeps it. create assembles a SimpleTask from those values plus the factory's
 * injected string resource, task info logger and default log configuration factory. Because
 * defaults stick once read, a caller can fetch the cancellation token or issue collector before or
 * after create and get the object the task uses.
 */
package com.jalvelio.service.tasks;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueCollector;
import com.jalvelio.messages.TaskInvocationType;
import com.jalvelio.messages.TaskMessenger;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class SimpleTaskBuilderFactory
{
   /**
    * Used when no messenger factory is set: ignores the start time and returns an anonymous
    * TaskMessenger that overrides nothing.
    */
   private final SimpleTask.MessengerFactory defaultMessengerFactory = (startTime) -> new TaskMessenger() { };

   private final TaskInfoLogger taskInfoLogger;
   private final TaskLogConfigurationFactory defaultTaskLogConfigurationFactory;
   private final StringResource stringResource;

   /**
    * The qualifier picks a named TaskLogConfigurationFactory bean, which is called only when a
    * builder's log configuration is read without one having been set.
    */
   @Autowired
   SimpleTaskBuilderFactory(StringResource stringResource,
                            TaskInfoLogger taskInfoLogger,
                            @Qualifier("defaultSimpleTaskLogConfigurationFactory")
                            TaskLogConfigurationFactory defaultTaskLogConfigurationFactory)
   {
      this.stringResource = stringResource;
      this.taskInfoLogger = taskInfoLogger;
      this.defaultTaskLogConfigurationFactory = defaultTaskLogConfigurationFactory;
   }

   public Builder builder(final Tasklet.Factory taskletFactory)
   {
      return new Builder(taskletFactory);
   }

   /**
    * Non-static inner class, so every builder uses the enclosing factory's injected services.
    */
   public class Builder
   {
      private final Tasklet.Factory taskletFactory;
      /**
       * Each reference starts as null, meaning not set; the getters replace null with a default.
       */
      private final AtomicReference<TaskInvocationType> taskInvocationType = new AtomicReference<>();
      private final AtomicReference<TaskLogConfiguration> taskLogConfiguration = new AtomicReference<>();
      private final AtomicReference<CancellationToken> cancellationToken = new AtomicReference<>();
      private final AtomicReference<IssueCollector> issueCollector = new AtomicReference<>();
      private final AtomicReference<SimpleTask.StatusText> statusText = new AtomicReference<>();
      private final AtomicReference<SimpleTask.MessengerFactory> messengerFactory = new AtomicReference<>();
      private final AtomicReference<TaskTimeResolutionControl.Factory> taskTimeResolutionControlFactory = new AtomicReference<>();

      public Builder(final Tasklet.Factory taskletFactory)
      {
         this.taskletFactory = taskletFactory;
      }

      public Builder withTaskInvocationType(final TaskInvocationType taskInvocationType)
      {
         this.taskInvocationType.set(taskInvocationType);
         return this;
      }

      public Builder withTaskLogConfiguration(final TaskLogConfiguration taskLogConfiguration)
      {
         this.taskLogConfiguration.set(taskLogConfiguration);
         return this;
      }

      public Builder withCancellationToken(final CancellationToken cancellationToken)
      {
         this.cancellationToken.set(cancellationToken);
         return this;
      }

      public Builder withIssueCollector(final IssueCollector issueCollector)
      {
         this.issueCollector.set(issueCollector);
         return this;
      }

      public Builder withStatusText(final SimpleTask.StatusText statusText)
      {
         this.statusText.set(statusText);
         return this;
      }

      public Builder withTaskTimeResolutionControlFactory(final TaskTimeResolutionControl.Factory taskTimeResolutionControlFactory)
      {
         this.taskTimeResolutionControlFactory.set(taskTimeResolutionControlFactory);
         return this;
      }

      public Builder withMessengerFactory(final SimpleTask.MessengerFactory messengerFactory)
      {
         this.messengerFactory.set(messengerFactory);
         return this;
      }

      public TaskInvocationType getTaskInvocationType()
      {
         return lazySupply(taskInvocationType, () -> TaskInvocationType.MANUAL);
      }

      public CancellationToken getCancellationToken()
      {
         return lazySupply(cancellationToken, CancellationToken::new);
      }

      public IssueCollector getIssueCollector()
      {
         return lazySupply(issueCollector, IssueCollector::new);
      }

      public SimpleTask.StatusText getStatusText()
      {
         return lazySupply(statusText, () -> SimpleTask.StatusText.EMPTY);
      }

      public TaskLogConfiguration getTaskLogConfiguration()
      {
         return lazySupply(taskLogConfiguration, defaultTaskLogConfigurationFactory::create);
      }

      /**
       * Each call builds a new SimpleTask but reuses the stored settings, so two tasks from one
       * builder share the same cancellation token and issue collector. The time resolution control
       * and the telemetry messenger are created anew on each call.
       */
      public Task create()
      {
         return new SimpleTask(stringResource,
                               getCancellationToken(),
                               getIssueCollector(),
                               getStatusText(),
                               getTaskLogConfiguration(),
                               taskInfoLogger,
                               getMessengerFactory(),
                               getTaskInvocationType(),
                               taskletFactory,
                               getTaskTimeResolutionControlFactory().create(),
                               new SimpleTaskAnalysisTelemetryMessenger.NoOpTaskAnalysisTelemetryMessenger());
      }

      private TaskTimeResolutionControl.Factory getTaskTimeResolutionControlFactory()
      {
         return lazySupply(taskTimeResolutionControlFactory, () -> TaskTimeResolutionControl.Factory.NULL);
      }

      private SimpleTask.MessengerFactory getMessengerFactory()
      {
         return lazySupply(messengerFactory, () -> defaultMessengerFactory);
      }

      /**
       * A with-method called after a getter overwrites the stored default, so later reads and
       * create see the new value. For example, getTaskInvocationType stores MANUAL, and a later
       * withTaskInvocationType replaces it.
       */
      private <T> T lazySupply(final AtomicReference<T> holder, final Supplier<T> supplier)
      {
         if (holder.get() == null)
         {
            // Storing the supplied value is what makes repeated reads return one object; two
            // getCancellationToken calls yield the same token.
            holder.set(supplier.get());
         }
         return holder.get();
      }
   }
}
