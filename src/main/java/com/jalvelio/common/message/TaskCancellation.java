/*
 * Pairs a duration in milliseconds with a CancellationSource in final fields. Both values are
 * stored as given, without checks, and read back through getters.
 */
package com.jalvelio.common.message;

import com.jalvelio.common.CancellationSource;

public class TaskCancellation {

    private final long durationInMillis;
    private final CancellationSource source;


    public TaskCancellation( long durationInMillis, CancellationSource source ) {
        this.durationInMillis = durationInMillis;
        this.source = source;
    }


    public long getDurationInMillis() {
        return durationInMillis;
    }


    public CancellationSource getSource() {
        return source;
    }
}
