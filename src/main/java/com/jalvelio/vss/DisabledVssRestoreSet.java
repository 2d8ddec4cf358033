/*
 * Restore set used when shadow copies are off. It names no components, and start, abort, done and
 * file status updates all return without effect, so a restore can go through its whole lifecycle
 * with no shadow copy work.
 */
package com.jalvelio.vss;

import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.vsstypes.VssFileRestoreStatus;

import java.util.Collections;

public class DisabledVssRestoreSet implements VssRestoreSet {
    @Override
    public Iterable<VssWriterComponentId> getExplicitlyIncludedComponents() {
        return Collections.emptyList();
    }

    @Override
    public void setFileRestoreStatus(VssWriterComponentId componentId, VssFileRestoreStatus status) {

    }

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
