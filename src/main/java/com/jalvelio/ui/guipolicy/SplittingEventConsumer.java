package com.jalvelio.ui.guipolicy;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Routes each event to every registered pipeline whose class set contains a class the event's
 * permission is an instance of. Pipelines are visited in registration order. An event may reach
 * zero, one or several pipelines. The Builder pairs each pipeline with its permission classes.
 */
class SplittingEventConsumer<MAPPED> implements Consumer<PermissionEvent<?>> {

    private final List<PipelineDefinition<?, MAPPED>> pipelineDefinitions;

    private SplittingEventConsumer(List<PipelineDefinition<?, MAPPED>> pipelineDefinitions) {
        this.pipelineDefinitions = pipelineDefinitions;
    }

    @Override
    public void accept(PermissionEvent<?> event) {
        // isInstance also matches subclasses, so a pipeline registered with Permission.class
        // receives every event. An unmatched event is silently dropped.
        pipelineDefinitions
                .stream()
                .filter(def -> def.classes.stream().anyMatch(c -> c.isInstance(event.getPermission())))
                .forEach(def -> def.castingAccept(event));
    }

    static <MAPPED3> Builder<MAPPED3> builder() {
        return new Builder<>();
    }

    private static class PipelineDefinition<PERMISSION1 extends Permission, MAPPED1> {

        // Permission classes routed to the pipeline; matched with an instanceof check before the unchecked cast
        final Set<Class<? extends PERMISSION1>> classes;
        final PermissionEventPipeline<PERMISSION1, MAPPED1> pipeline;

        PipelineDefinition(Set<Class<? extends PERMISSION1>> classes, PermissionEventPipeline<PERMISSION1, MAPPED1> pipeline) {
            this.classes = classes;
            this.pipeline = pipeline;
        }

        @SuppressWarnings("unchecked")
        private void castingAccept(PermissionEvent<?> event) {
            // The cast is unchecked. accept only calls this after the class filter has matched.
            pipeline.accept((PermissionEvent<? extends PERMISSION1>) event);
        }
    }

    static class Builder<MAPPED2> {

        private final List<PipelineDefinition<?, MAPPED2>> pipelineDefinitions = new ArrayList<>();

        <T extends Permission> Builder<MAPPED2> addPipeline(PermissionEventPipeline<T, MAPPED2> pipeline, Class<? extends T>... classes) {
            // Duplicate classes collapse in the set. Passing no classes registers a pipeline that
            // never receives events.
            Set<Class<? extends T>> classSet = new HashSet<>();
            Collections.addAll(classSet, classes);
            pipelineDefinitions.add(new PipelineDefinition<>(classSet, pipeline));
            return this;
        }

        SplittingEventConsumer<MAPPED2> build() {
            // The builder's list is handed over without a copy.
            return new SplittingEventConsumer<>(pipelineDefinitions);
        }
    }
}
