/*
 * Log-view request for rollups, tagged with a fixed rollup label and the rollup's task time.
 */
package com.jalvelio.ui.rollup.progress;

import com.jalvelio.ui.log.ViewLogEvent;

public class RollupViewLogEvent extends ViewLogEvent
{
    RollupViewLogEvent(final long time, final boolean activationRequested)
    {
        super("Rollup", time, activationRequested);
    }
}
