/*
 * Gathers statistics into a progress view and a result; addMetric does nothing by default.
 */
package com.jalvelio;

public interface StatisticsAccumulator<PROGRESS, RESULT> {

    default void addMetric(String name, Long value) {
    }

    PROGRESS toProgress();
    RESULT toResult();
}
