/*
 * Spring component that hands out builders for SimpleTask. Each Builder collects optional settings
 * through its with- methods. A getter fills any unset setting with a default the first time it is
 * read and keeps that value, so later reads and create see the same object. create combines the
 * builder's settings with the factory's string resource and task info logger, and always passes a
 * no-op telemetry messenger.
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
import org.springframework.stereotype.Component;

@Component
public class SimpleTaskBuilderFactory {
    
    /**
     * Default messenger factory: ignores the start time and returns an anonymous TaskMessenger
     * with no overrides.
     */
    private final SimpleTask.MessengerFactory defaultMessengerFactory = startTime -> new TaskMessenger() {};
    private final TaskInfoLogger taskInfoLogger;
    private final TaskLogConfigurationFactory defaultTaskLogConfigurationFactory;
    private final StringResource stringResource;

    @Autowired
    SimpleTaskBuilderFactory(StringResource stringResource,
                             TaskInfoLogger taskInfoLogger,
                             TaskLogConfigurationFactory taskLogConfigurationFactory) {
        this.stringResource = stringResource;
        this.taskInfoLogger = taskInfoLogger;
        this.defaultTaskLogConfigurationFactory = taskLogConfigurationFactory;
    }

    public Builder builder(Tasklet.Factory taskletFactory) {
        return new Builder(taskletFactory);
    }
    
    public class Builder {
        
        /**
         * Each AtomicReference is a settable holder where null means unset; lazySupply fills it on
         * first read.
         */
        private final AtomicReference<TaskInvocationType> taskInvocationType = new AtomicReference<>();
        private final AtomicReference<TaskLogConfiguration> taskLogConfiguration = new AtomicReference<>();
        private final AtomicReference<CancellationToken> cancellationToken = new AtomicReference<>();
        private final AtomicReference<IssueCollector> issueCollector = new AtomicReference<>();
        private final AtomicReference<SimpleTask.StatusText> statusText = new AtomicReference<>();
        private final AtomicReference<SimpleTask.MessengerFactory> messengerFactory = new AtomicReference<>();
        private final AtomicReference<TaskTimeResolutionControl.Factory> taskTimeResolutionControlFactory
                = new AtomicReference<>();
        private final Tasklet.Factory taskletFactory;

        /**
         * Builder is an inner class, so it can reach the factory's default log configuration
         * factory, messenger factory, string resource and logger.
         */
        public Builder(Tasklet.Factory taskletFactory) {
            this.taskletFactory = taskletFactory;
        }

        /**
         * Each with- method replaces any earlier value, including a default a getter already
         * filled in.
         */
        public Builder withTaskInvocationType(TaskInvocationType taskInvocationType) {
            this.taskInvocationType.set(taskInvocationType);
            return this;
        }

        public Builder withTaskLogConfiguration(TaskLogConfiguration taskLogConfiguration) {
            this.taskLogConfiguration.set(taskLogConfiguration);
            return this;
        }

        public Builder withCancellationToken(CancellationToken cancellationToken) {
            this.cancellationToken.set(cancellationToken);
            return this;
        }

        public Builder withIssueCollector(IssueCollector issueCollector) {
            this.issueCollector.set(issueCollector);
            return this;
        }

        public Builder withStatusText(SimpleTask.StatusText statusText) {
            this.statusText.set(statusText);
            return this;
        }

        public Builder withTaskTimeResolutionControlFactory(TaskTimeResolutionControl.Factory taskTimeResolutionControlFactory) {
            this.taskTimeResolutionControlFactory.set(taskTimeResolutionControlFactory);
            return this;
        }


        public Builder withMessengerFactory(SimpleTask.MessengerFactory messengerFactory) {
            this.messengerFactory.set(messengerFactory);
            return this;
        }

        public TaskInvocationType getTaskInvocationType() {
            return lazySupply(taskInvocationType, () -> TaskInvocationType.MANUAL);
        }

        public CancellationToken getCancellationToken() {
            // Unless a token is supplied, the builder creates one and keeps it, so the token a
            // caller reads here is the one the created task cancels through.
            return lazySupply(cancellationToken, CancellationToken::new);
        }

        public IssueCollector getIssueCollector() {
            // A new IssueCollector per builder unless one is supplied; the task receives it as its
            // issue tracker.
            return lazySupply(issueCollector, IssueCollector::new);
        }
        
        public SimpleTask.StatusText getStatusText() {
            return lazySupply(statusText, () -> SimpleTask.StatusText.EMPTY);
        }

        public TaskLogConfiguration getTaskLogConfiguration() {
            // The default log configuration comes from the injected factory and is created once
            // per builder.
            return lazySupply(taskLogConfiguration, defaultTaskLogConfigurationFactory::create);
        }

        /**
         * Repeated create calls on one builder share the stored token, issue collector, status
         * text and log configuration. The time-resolution control comes from a fresh factory
         * create call each time.
         */
        public Task create() {
            return new SimpleTask(stringResource, getCancellationToken(), getIssueCollector(), getStatusText(), 
                    getTaskLogConfiguration(), taskInfoLogger, getMessengerFactory(), getTaskInvocationType(), 
                    taskletFactory, getTaskTimeResolutionControlFactory().create(), 
                    new SimpleTaskAnalysisTelemetryMessenger.NoOpTaskAnalysisTelemetryMessenger());
        }

        private TaskTimeResolutionControl.Factory getTaskTimeResolutionControlFactory() {
            // Falls back to the NULL factory when none was set.
            return lazySupply(taskTimeResolutionControlFactory, () -> TaskTimeResolutionControl.Factory.NULL);
        }

        private SimpleTask.MessengerFactory getMessengerFactory() {
            return lazySupply(messengerFactory, () -> defaultMessengerFactory);
        }

        /**
         * Calls the supplier only when the holder is null, stores its value, and returns whatever
         * the holder holds; a holder that is already set is returned unchanged.
         */
        private <T> T lazySupply(AtomicReference<T> holder, Supplier<T> supplier) {
            if (holder.get() == null) {
                holder.set(supplier.get());
            }
            return holder.get();
        }
    }
}
