/*
 * Snapshot set whose start, abort and done calls do nothing. A caller can drive the usual
 * lifecycle when no snapshot is taken.
 */
package com.jalvelio.vss;

import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.talrotro.volsnap.SnapshotSet;

public class DisabledVssSet implements SnapshotSet {
    @Override
    public void start(CancellationToken cancellationToken) {

    }

    @Override
    public void abort(CancellationSource source) {

    }

    @Override
    public void done(CancellationToken cancellationToken) {

    }
}
