/*
 * Unchecked exception whose message is the string resource timeout.expired.during.0, with the
 * activity name as argument {0}.
 */
package com.jalvelio.common;

public class TimeExpiredException extends RuntimeException {
    public TimeExpiredException(final StringResource strRes, final String activityName) {
        super(strRes.format("timeout.expired.during.0", activityName));
    }
}
