/*
 * Runs a volume's mount point calculations one after another as a Callable and returns their
 * accumulators together with the volume. In the shared ProgressTracker, each accumulator is marked
 * busy before its calculation runs and done afterwards.
 */
package com.jalvelio;

import com.jalvelio.scan.Volume;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class VolumeMountsCalculation<P, R> implements Callable<VolumeMountsResult<P, R>> {

    private final Volume volume;
    private final ProgressTracker<P> tracker;
    private final List<MountPointCalculation<P, R>> calculations;

    /**
     * The list is kept without copying, so calculations added through getCalculations before call
     * are also run.
     */
    public VolumeMountsCalculation(Volume volume, ProgressTracker<P> tracker, List<MountPointCalculation<P, R>> calculations) {
        this.volume = volume;
        this.tracker = tracker;
        this.calculations = calculations;
    }
    
    public VolumeMountsCalculation(Volume volume, ProgressTracker<P> tracker) {
        this(volume, tracker, new ArrayList<>());
    }

    public List<MountPointCalculation<P, R>> getCalculations() {
        return calculations;
    }

    @Override
    public VolumeMountsResult<P, R> call() throws Exception {
        List<StatisticsAccumulator<P, R>> accumulators = new ArrayList<>(calculations.size());
        for (MountPointCalculation<P, R> calculation : calculations) {
            StatisticsAccumulator<P, R> accumulator = calculation.getAccumulator();
            accumulators.add(accumulator);
            tracker.start(accumulator);
            // done is called in finally, so a failing calculation does not stay busy; its
            // exception then ends the loop, and the remaining calculations are never started or
            // tracked.
            try {
                calculation.execute();
            }
            finally {
                tracker.done(accumulator);
            }
        }
        return new VolumeMountsResult<>(volume, accumulators);
    }
}
