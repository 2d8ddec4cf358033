/*
 * Pairs a volume with the accumulators of its mount point calculations in run order;
 * VolumeMountsCalculation builds it once every calculation has run.
 */
package com.jalvelio;

import com.jalvelio.scan.Volume;

import java.util.List;

public class VolumeMountsResult<P, R> {

    private final Volume volume;
    private final List<StatisticsAccumulator<P, R>> accumulators;

    VolumeMountsResult(Volume volume, List<StatisticsAccumulator<P, R>> accumulators) {
        this.volume = volume;
        this.accumulators = accumulators;
    }

    public Volume getVolume() {
        return volume;
    }

    public List<StatisticsAccumulator<P, R>> getAccumulators() {
        return accumulators;
    }
}
