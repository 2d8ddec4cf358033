package com.jalvelio.ui.guipolicy;

import com.google.common.base.Preconditions;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Runs each event through its predicates in insertion order and stops at the first one that
 * rejects it. Surviving events are mapped and the result goes to the consumer. The Builder
 * collects any number of predicates and requires exactly one mapper and one consumer before build
 * succeeds.
 */
class PermissionEventPipeline<PERMISSION extends Permission, MAPPED> implements Consumer<PermissionEvent<? extends PERMISSION>> {

    private final List<Predicate<PermissionEvent<? extends Permission>>> predicates;
    private final Function<PermissionEvent<? extends PERMISSION>, MAPPED> mapper;
    private final Consumer<MAPPED> consumer;

    private PermissionEventPipeline(
            List<Predicate<PermissionEvent<? extends Permission>>> predicates,
            Function<PermissionEvent<? extends PERMISSION>, MAPPED> mapper,
            Consumer<MAPPED> consumer) {
        Preconditions.checkNotNull(predicates);
        Preconditions.checkNotNull(mapper);
        Preconditions.checkNotNull(consumer);
        this.predicates = predicates;
        this.mapper = mapper;
        this.consumer = consumer;
    }

    @Override
    public void accept(PermissionEvent<? extends PERMISSION> event) {
        // Order matters for stateful predicates. For example, a frequency filter placed after a
        // rejecting predicate never sees, and so never records, the rejected event. With no
        // predicates, every event passes.
        for (Predicate<PermissionEvent<? extends Permission>> pred : predicates) {
            if (!pred.test(event)) {
                return;
            }
        }
        // The mapper runs only for events that passed every predicate.
        consumer.accept(mapper.apply(event));
    }

    static <PERMISSION1 extends Permission, MAPPED1> Builder<PERMISSION1, MAPPED1> builder() {
        return new Builder<>();
    }

    static class Builder<PERMISSION1 extends Permission, MAPPED1> {

        /**
         * build passes this same list, without copying, to the pipeline. Predicates added to the
         * builder afterwards therefore also apply to pipelines it already built.
         */
        private final List<Predicate<PermissionEvent<? extends Permission>>> predicates = new ArrayList<>();
        private Function<PermissionEvent<? extends PERMISSION1>, MAPPED1> mapper;
        private Consumer<MAPPED1> consumer;

        Builder<PERMISSION1, MAPPED1> addPredicate(Predicate<PermissionEvent<? extends Permission>> pred) {
            predicates.add(pred);
            return this;
        }

        /**
         * Settable once: a second call throws IllegalStateException. setMapper behaves the same
         * way.
         */
        Builder<PERMISSION1, MAPPED1> setConsumer(Consumer<MAPPED1> consumer) {
            if (null != this.consumer) {
                throw new IllegalStateException();
            }
            this.consumer = consumer;
            return this;
        }

        Builder<PERMISSION1, MAPPED1> setMapper(Function<PermissionEvent<? extends PERMISSION1>, MAPPED1> mapper) {
            if (null != this.mapper) {
                throw new IllegalStateException();
            }
            this.mapper = mapper;
            return this;
        }

        PermissionEventPipeline<PERMISSION1, MAPPED1> build() {
            // Predicates are optional, but a pipeline without a mapper or consumer cannot be
            // built.
            if (null == consumer || null == mapper) {
                throw new IllegalStateException();
            }
            return new PermissionEventPipeline<>(predicates, mapper, consumer);
        }
    }
}
