/*
 * Times named activities with one Guava Stopwatch per name and adds up every interval for that
 * name. On the first close, each total in milliseconds goes into the accumulator through
 * trackDuration.
 */
package com.jalvelio.backup.statistics;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class BackupPerformanceService implements BackupPerformance {
    private final BackupAccumulator accumulator;
    /**
     * One stopwatch per name, so calls to track with the same name add to one total.
     */
    private final Map<String, Stopwatch> tracked = Maps.newHashMap();
    private boolean closed = false;

    public BackupPerformanceService(BackupAccumulator accumulator) {
        this.accumulator = accumulator;
    }

    @Override
    public Tracker track(String activityName) {
        if (!tracked.containsKey(activityName)) {
            tracked.put(activityName, Stopwatch.createUnstarted());
        }
        // Guava's Stopwatch.start throws IllegalStateException if the stopwatch is already
        // running, so the same name cannot be tracked twice at once; calling the returned tracker
        // twice likewise fails on stop.
        tracked.get(activityName).start();
        return () -> tracked.get(activityName).stop();
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        // The flag makes any later close a no-op, so durations are written only once; time tracked
        // after that is never recorded.
        closed = true;
        tracked.forEach((activityName, stopwatch) -> accumulator.trackDuration(activityName, stopwatch.elapsed(TimeUnit.MILLISECONDS)));
    }
}
