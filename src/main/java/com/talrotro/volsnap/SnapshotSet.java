package com.talrotro.volsnap;

import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;

/**
 * Used to allow a backup to interface to the snapshot of a set of sources.
 */
public interface SnapshotSet {
    /**
     * Starts the snapshot and prepares access
     *
     * @throws CalculationExecutionException
     *         if an error prevents the snapshot from being created
     */
    void start(CancellationToken cancellationToken) throws CalculationExecutionException;

    /**
     * Finishes the snapshot, releases any resources that were acquired for it
     */
    void done(CancellationToken cancellationToken);

    /**
     * Cancels/aborts the snapshot, closing (and where applicable deleting) any temporary files and releasing any resources
     * it was using
     *
     * @param abortSource
     *         provides a means by which an implementation may initiate shutdown such that the preparation of the snapshot
     *         may be aborted
     */
    void abort(CancellationSource abortSource) throws InterruptedException;

    /**
     * Forwards every call to the wrapped set, so subclasses override only the steps they extend.
     * Despite its name, the decorator field holds the wrapped instance, not this one.
     */
    abstract class AbstractDecorator implements SnapshotSet {
        private final SnapshotSet decorator;

        protected AbstractDecorator(SnapshotSet decorator) {
            this.decorator = decorator;
        }

        @Override
        public void start(CancellationToken cancellationToken) throws CalculationExecutionException {
            // Subclasses that add work should keep the delegate call, or the wrapped snapshot is
            // never started, finished or aborted.
            decorator.start(cancellationToken);
        }

        @Override
        public void done(CancellationToken cancellationToken) {
            decorator.done(cancellationToken);
        }

        @Override
        public void abort(CancellationSource abortSource) throws InterruptedException {
            decorator.abort(abortSource);
        }
    }
}
