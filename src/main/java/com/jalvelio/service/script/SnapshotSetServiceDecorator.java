/*
 * Wraps a snapshot set so that caller-supplied Runnables fire around its start, done and abort
 * calls. Scripts collects the four hooks, and each one is a no-op until set. DecoratorImpl runs
 * the after-hooks from finally blocks, so each one fires whether or not the wrapped call
 * completes. The two factory methods differ only in return type: the VSS variant hides
 * DecoratorImpl behind an AbstractVssBackupSetDecorator, so callers still receive a VssBackupSet.
 */
package com.jalvelio.service.script;

import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.vss.AbstractVssBackupSetDecorator;
import com.jalvelio.vss.VssBackupSet;
import com.google.common.util.concurrent.Runnables;
import com.talrotro.volsnap.snapshot.BackupSnapshotSet;

/**
 * Decorates {@link BackupSnapshotSet}s. The decoration is limited to
 *
 * - {@code beforeSnapshotStart()}
 * - {@code afterSnapshotStart()}
 * - {@code afterSnapshotDone()}
 * - {@code afterSnapshotAbort()}
 *
 */
class SnapshotSetServiceDecorator {

    /**
     * A mutable holder filled through chained setters; any hook that is never set stays a no-op,
     * so a partly configured instance is still usable.
     */
    static class Scripts {
        private Runnable beforeSnapshotStart = Runnables.doNothing();
        private Runnable afterSnapshotStart = Runnables.doNothing();
        private Runnable afterSnapshotDone = Runnables.doNothing();
        private Runnable afterSnapshotAbort = Runnables.doNothing();

        Scripts beforeSnapshotStart(Runnable runnable) {
            this.beforeSnapshotStart = runnable;
            return this;
        }

        Scripts afterSnapshotStart(Runnable runnable) {
            this.afterSnapshotStart = runnable;
            return this;
        }

        Scripts afterSnapshotDone(Runnable runnable) {
            this.afterSnapshotDone = runnable;
            return this;
        }

        Scripts afterSnapshotAbort(Runnable runnable) {
            this.afterSnapshotAbort = runnable;
            return this;
        }
    }

    static Scripts scripts() {
        return new Scripts();
    }

    private static class DecoratorImpl extends BackupSnapshotSet.AbstractDecorator {

        private final Scripts scripts;

        DecoratorImpl(BackupSnapshotSet snapshotSet, Scripts scripts) {
            super(snapshotSet);
            this.scripts = scripts;
        }

        @Override
        public void start(CancellationToken cancellationToken) throws CalculationExecutionException {
            try {
                // beforeSnapshotStart runs inside the try, so if it throws, super.start is skipped
                // but afterSnapshotStart still runs in the finally block.
                scripts.beforeSnapshotStart.run();
                super.start(cancellationToken);
            } finally {
                // Runs after the start attempt whether it succeeded, failed with
                // CalculationExecutionException or never began because the before hook threw.
                scripts.afterSnapshotStart.run();
            }
        }

        @Override
        public void done(CancellationToken cancellationToken) {
            try {
                super.done(cancellationToken);
            } finally {
                // Fires even when the wrapped done throws.
                scripts.afterSnapshotDone.run();
            }
        }

        @Override
        public void abort(CancellationSource source) throws InterruptedException {
            try {
                super.abort(source);
            } finally {
                // Fires even when the wrapped abort throws or is interrupted.
                scripts.afterSnapshotAbort.run();
            }
        }
    }

    /**
     * Create a decorator for a {@code VssBackupSet} that runs the given scripts around the snapshot lifecycle.
     */
    static AbstractVssBackupSetDecorator forVssSnapshotSet(VssBackupSet set, Scripts scripts) {
        // The anonymous class forwards only start, done and abort to impl, which wraps the same
        // set; every other call is left to AbstractVssBackupSetDecorator's handling of set.
        DecoratorImpl impl = new DecoratorImpl(set, scripts);
        return new AbstractVssBackupSetDecorator(set) {
            public void start(CancellationToken cancellationToken) throws CalculationExecutionException {
                impl.start(cancellationToken);
            }

            public void done(CancellationToken cancellationToken) {
                impl.done(cancellationToken);
            }

            public void abort(CancellationSource source) throws InterruptedException {
                impl.abort(source);
            }

        };
    }

    /**
     * Create a decorator for a {@code BackupSnapshotSet} that is not a {@code VssBackupSet}.
     */
    static BackupSnapshotSet.AbstractDecorator forNonVssSnapshotSet(BackupSnapshotSet set, Scripts scripts) {
        // No extra wrapper is needed here, because DecoratorImpl already is a
        // BackupSnapshotSet.AbstractDecorator.
        return new DecoratorImpl(set, scripts);
    }

}
