/*
 * Forwards Log4j 2 logger events to Application Insights. registerAppender attaches a started
 * appender to a logger's configuration, and that appender turns each event into an exception item
 * or a trace item. Every appender sends through one shared client, so setTelemetryContext changes
 * the key for appenders registered both before and after the call. Each registration is recorded
 * so that removeAllAppenders can detach the appenders, delete the logger configurations created
 * here and stop the appenders. All public methods synchronize on the instance.
 */
package com.talrotro.telemetry;

import com.microsoft.applicationinsights.TelemetryClient;
import com.microsoft.applicationinsights.telemetry.ExceptionTelemetry;
import com.microsoft.applicationinsights.telemetry.SeverityLevel;
import com.microsoft.applicationinsights.telemetry.TraceTelemetry;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link TelemetryLogManager} on Log4j 2: each registered logger gets an appender that turns its
 * events into trace items (exception items when the event carries an exception).
 */
public class TelemetryLogManagerService implements TelemetryLogManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(TelemetryLogManagerService.class);

    private final TelemetryClient telemetryClient = new TelemetryClient();
    private final List<Registration> registrations = new ArrayList<>();

    @Override
    public synchronized void setTelemetryContext(String instrumentationKey) {
        telemetryClient.getContext().setInstrumentationKey(instrumentationKey);
    }

    @Override
    public synchronized void registerAppender(String logger, String level) {
        // A null or unknown level name falls back to WARN, so a misspelled level forwards warnings
        // and above.
        Level threshold = Level.toLevel(level, Level.WARN);
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configuration configuration = context.getConfiguration();
        TelemetryAppender appender = new TelemetryAppender("telemetry-" + logger, telemetryClient);
        // The appender is started before it is attached, because Log4j does not accept events for
        // an appender that has not been started.
        appender.start();
        configuration.addAppender(appender);
        LoggerConfig loggerConfig = configuration.getLoggerConfig(logger);
        // When the logger has no configuration of its own, getLoggerConfig returns the nearest
        // configured ancestor. Asking for a.b.c and getting a.b back makes the names differ, so
        // ownConfig is true and a configuration is created here.
        boolean ownConfig = !loggerConfig.getName().equals(logger);
        if (ownConfig) {
            // The logger had no configuration of its own: give it one that still passes events to
            // its parents.
            loggerConfig = new LoggerConfig(logger, null, true);
            // The parent is looked up from the dotted parent name and resolves to its nearest
            // configured ancestor; a name without dots gets the root configuration.
            loggerConfig.setParent(configuration.getLoggerConfig(parentName(logger)));
            configuration.addLogger(logger, loggerConfig);
        }
        loggerConfig.addAppender(appender, threshold, null);
        // Existing Logger instances keep their old configuration until updateLoggers pushes the
        // change to them.
        context.updateLoggers();
        // ownConfig is kept so that removal deletes only configurations this service added.
        registrations.add(new Registration(logger, appender, ownConfig));
        LOGGER.debug("forwarding logger '{}' at {} to telemetry", logger, threshold);
    }

    @Override
    public synchronized void removeAllAppenders() {
        if (registrations.isEmpty()) {
            return;
        }
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configuration configuration = context.getConfiguration();
        for (Registration registration : registrations) {
            LoggerConfig loggerConfig = configuration.getLoggerConfig(registration.logger);
            loggerConfig.removeAppender(registration.appender.getName());
            // The name check leaves an ancestor's configuration alone when the logger's own
            // configuration has already been removed.
            if (registration.ownConfig && loggerConfig.getName().equals(registration.logger)) {
                configuration.removeLogger(registration.logger);
            }
            registration.appender.stop();
        }
        context.updateLoggers();
        // Cleared so that a second call finds nothing and returns early.
        registrations.clear();
    }

    private static String parentName(String logger) {
        int dot = logger.lastIndexOf('.');
        return dot < 0 ? LogManager.ROOT_LOGGER_NAME : logger.substring(0, dot);
    }

    /**
     * Checks from most to least severe, and isMoreSpecificThan counts equality. So ERROR gives
     * Error, DEBUG and TRACE give Verbose, and a custom level between ERROR and WARN gives
     * Warning.
     */
    static SeverityLevel toSeverity(Level level) {
        if (level.isMoreSpecificThan(Level.FATAL)) {
            return SeverityLevel.Critical;
        }
        if (level.isMoreSpecificThan(Level.ERROR)) {
            return SeverityLevel.Error;
        }
        if (level.isMoreSpecificThan(Level.WARN)) {
            return SeverityLevel.Warning;
        }
        if (level.isMoreSpecificThan(Level.INFO)) {
            return SeverityLevel.Information;
        }
        return SeverityLevel.Verbose;
    }

    private static final class Registration {
        private final String logger;
        private final TelemetryAppender appender;
        private final boolean ownConfig;

        private Registration(String logger, TelemetryAppender appender, boolean ownConfig) {
            this.logger = logger;
            this.appender = appender;
            this.ownConfig = ownConfig;
        }
    }

    private static final class TelemetryAppender extends AbstractAppender {

        private final TelemetryClient client;

        private TelemetryAppender(String name, TelemetryClient client) {
            // There is no filter or layout, and ignoreExceptions is true, so a failure inside
            // append is not thrown back to the logging caller.
            super(name, null, null, true, Property.EMPTY_ARRAY);
            this.client = client;
        }

        @Override
        public void append(LogEvent event) {
            String message = event.getMessage().getFormattedMessage();
            Throwable thrown = event.getThrown();
            // Only Exception subclasses become exception items, because the constructor used here
            // takes an Exception. An Error, or an event without a throwable, is sent as a trace.
            if (thrown instanceof Exception) {
                ExceptionTelemetry exceptionTelemetry = new ExceptionTelemetry((Exception) thrown);
                exceptionTelemetry.setSeverityLevel(toSeverity(event.getLevel()));
                exceptionTelemetry.getProperties().put("Logger", event.getLoggerName());
                exceptionTelemetry.getProperties().put("Message", message);
                client.trackException(exceptionTelemetry);
            } else {
                TraceTelemetry trace = new TraceTelemetry(message, toSeverity(event.getLevel()));
                trace.getProperties().put("Logger", event.getLoggerName());
                trace.getProperties().put("ThreadName", event.getThreadName());
                client.trackTrace(trace);
            }
        }
    }
}
