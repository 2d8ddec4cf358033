/*
 * One unit of per-mount-point work, with an accumulator collecting its statistics.
 */
package com.jalvelio;

import java.io.IOException;

public interface MountPointCalculation<P, R> {

    StatisticsAccumulator<P, R> getAccumulator();

    void execute() throws IOException;

    String getName();
}
