/*
 * Times an operation from the moment a session is opened until it is closed, and reports the
 * elapsed time when it reaches a configured threshold. A caller gets a Session from enter with an
 * operation id, and closes it when the operation ends, typically with try-with-resources. The
 * session records the clock's instant when it is built. On close it compares the elapsed duration
 * with the threshold and passes it to an Emitter that the factory created for that id. The log
 * factory writes an info message, and the empty factory discards every report.
 */
package com.jalvelio.disk;

import com.jalvelio.common.StringResource;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponsivenessMonitor
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ResponsivenessMonitor.class);

    private final Clock clock;
    private final Duration threshold;
    private final EmitterFactory emitterFactory;

    public ResponsivenessMonitor(Clock clock, Duration threshold, EmitterFactory emitterFactory)
    {
        this.clock = clock;
        this.threshold = threshold;
        this.emitterFactory = emitterFactory;
    }

    public Session enter(String operationId)
    {
        // Each session gets its own emitter, so a report always names the id passed here.
        return new Session(this.clock, this.threshold, this.emitterFactory.create(operationId));
    }

    private static class LogEmitter implements Emitter
    {
        private final StringResource strRes;
        private final String operationId;

        LogEmitter(StringResource strRes, String operationId)
        {
            this.strRes = strRes;
            this.operationId = operationId;
        }

        @Override
        public void thresholdExceeded(Duration duration)
        {
            // Only whole seconds are reported because getSeconds truncates, so a 2.9-second
            // operation is logged as 2.
            LOGGER.info(
                    strRes.format(
                            "operation.0.took.1.to.complete",
                            new Object[] {operationId, Long.toString(duration.getSeconds())}
                    )
            );
        }
    }

    private static class LogEmitterFactory implements EmitterFactory {
        private final StringResource strRes;

        LogEmitterFactory(StringResource strRes)
        {
            this.strRes = strRes;
        }

        @Override
        public Emitter create(String operationId) {
            return new LogEmitter(strRes, operationId);
        }
    }

    private static class EmptyEmitterFactory implements EmitterFactory {
        /**
         * One shared factory serves every caller of EmitterFactory.empty().
         */
        private static final EmitterFactory EMPTY_FACTORY = new EmptyEmitterFactory();
        /**
         * The same no-op emitter is returned for every operation id, since it ignores the duration
         * it receives.
         */
        private static final Emitter EMPTY = duration -> {};

        @Override
        public Emitter create(String operationId) {
            return EMPTY;
        }
    }

    public interface EmitterFactory {
        Emitter create(String operationId);

        static EmitterFactory log(StringResource strRes) {
            return new LogEmitterFactory(strRes);
        }

        static EmitterFactory empty() {
            return EmptyEmitterFactory.EMPTY_FACTORY;
        }
    }

    public static class Session
            implements AutoCloseable
    {
        private final Clock clock;
        private final Duration threshold;
        private final Emitter emitter;
        private final Instant timestamp;

        private Session(Clock clock, Duration threshold, Emitter emitter)
        {
            this.threshold = threshold;
            this.clock = clock;
            // Timing starts when the session is constructed inside enter, using the monitor's
            // clock so a test clock can control it.
            this.timestamp = Instant.now(clock);
            this.emitter = emitter;
        }

        @Override
        public void close()
        {
            Duration duration = Duration.between(timestamp, Instant.now(clock));
            // Fires when elapsed is equal to or greater than the threshold: with a 5s threshold,
            // an elapsed time of exactly 5s gives compareTo 0 and reports, while 4.9s gives a
            // positive result and stays silent.
            if(threshold.compareTo(duration) <= 0)
            {
                emitter.thresholdExceeded(duration);
            }
        }
    }

    public interface Emitter
    {
        void thresholdExceeded(Duration duration);
    }
}
