/*
 * Reads wall-clock time as epoch milliseconds from the system clock.
 */
package com.jalvelio.common.time;

public class TimeService {

    public long getCurrentTimeInMillis() {
        return System.currentTimeMillis();
    }
}
