/*
 * Tracks statistics accumulators through three lists, pending, busy and done, and reports the
 * progress of each one tagged with its current state. The three mutators are synchronized on the
 * tracker, so each move between lists is atomic with respect to the other mutators. getProgress
 * reads the copy-on-write lists without taking that lock.
 */
package com.jalvelio;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import jakarta.annotation.Nullable;

import java.util.concurrent.CopyOnWriteArrayList;

public class ProgressTracker<P> {

    private final CopyOnWriteArrayList<StatisticsAccumulator<P, ?>> pending = Lists.newCopyOnWriteArrayList();
    private final CopyOnWriteArrayList<StatisticsAccumulator<P, ?>> busy = Lists.newCopyOnWriteArrayList();
    private final CopyOnWriteArrayList<StatisticsAccumulator<P, ?>> done = Lists.newCopyOnWriteArrayList();

    public synchronized void add(StatisticsAccumulator<P, ?> accumulator) {
        pending.add(accumulator);
    }

    /**
     * Removing from done as well lets a finished accumulator be started again; start does not
     * require an earlier add.
     */
    public synchronized void start(StatisticsAccumulator<P, ?> accumulator) {
        pending.remove(accumulator);
        done.remove(accumulator);
        busy.add(accumulator);
    }

    public synchronized void done(StatisticsAccumulator<P, ?> accumulator) {
        busy.remove(accumulator);
        done.add(accumulator);
    }

    /**
     * The returned view is lazy, so toProgress is called on each accumulator while the view is
     * iterated; the order is pending first, then busy, then done.
     */
    public Iterable<ProgressWithStatus<P>> getProgress() {
        return Iterables.concat(Iterables.transform(pending, AddStatusToProgressFunction.PENDING),
                                Iterables.transform(busy, AddStatusToProgressFunction.BUSY),
                                Iterables.transform(done, AddStatusToProgressFunction.DONE));

    }

    /**
     * Holds no state apart from its status, so one raw shared instance per status is used,
     * unchecked, for every tracker regardless of P.
     */
    private static class AddStatusToProgressFunction<A extends StatisticsAccumulator<P, ?>, P> implements Function<A, ProgressWithStatus<P>> {

        private static final AddStatusToProgressFunction PENDING = new AddStatusToProgressFunction<>(ProgressWithStatus.Status.PENDING);
        private static final AddStatusToProgressFunction BUSY = new AddStatusToProgressFunction<>(ProgressWithStatus.Status.BUSY);
        private static final AddStatusToProgressFunction DONE = new AddStatusToProgressFunction<>(ProgressWithStatus.Status.DONE);

        private final ProgressWithStatus.Status status;

        private AddStatusToProgressFunction(ProgressWithStatus.Status status) {
            this.status = status;
        }

        @Nullable
        @Override
        public ProgressWithStatus<P> apply(@Nullable A input) {
            return input == null ? null : new ProgressWithStatus<>(status, input.toProgress());
        }
    }
}
