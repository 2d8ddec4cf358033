/*
 * Moves the service's locations as a queued background task rather than inside the request. move
 * converts the transfer model to a MoveLocationsModel in the request thread. It then queues, under
 * the id "MoveLocationsTask", a task whose factory builds a MoveLocationsTasklet from that model,
 * the string resource and the injected copier worker. The client receives the registry's returned
 * string unchanged.
 */
package com.jalvelio.service.web;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.DirectoryCopier;
import com.jalvelio.dto.locations.LocationsTransferModel;
import com.jalvelio.service.locations.MoveLocationsModel;
import com.jalvelio.service.locations.MoveLocationsModelConverterFactory;
import com.jalvelio.service.locations.MoveLocationsTasklet;
import com.jalvelio.service.tasks.SimpleTaskBuilderFactory;
import com.jalvelio.service.tasks.TaskRegistry;
import com.jalvelio.service.tasks.Tasklet;

import java.time.Instant;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Moves the working data, log and local copy folders ("MoveLocationsTask").
 */
@RestController
public class LocationsController {

    private final MoveLocationsModelConverterFactory converterFactory;
    private final SimpleTaskBuilderFactory simpleTaskBuilderFactory;
    private final TaskRegistry taskRegistry;
    private final StringResource stringResource;
    /**
     * The worker that does the per-file copying; every tasklet this controller creates gets this
     * same instance.
     */
    private final DirectoryCopier.Worker copierWorker;

    @Autowired
    public LocationsController(MoveLocationsModelConverterFactory converterFactory,
                               SimpleTaskBuilderFactory simpleTaskBuilderFactory, TaskRegistry taskRegistry,
                               StringResource stringResource, DirectoryCopier.Worker copierWorker) {
        this.converterFactory = converterFactory;
        this.simpleTaskBuilderFactory = simpleTaskBuilderFactory;
        this.taskRegistry = taskRegistry;
        this.stringResource = stringResource;
        this.copierWorker = copierWorker;
    }

    @PostMapping("locations/move")
    public String move(@RequestBody LocationsTransferModel locations) {
        // Converting here means an exception from the converter fails the request before any task
        // is queued.
        MoveLocationsModel model = converterFactory.dtoToMoveLocationsModelConverter().convert(locations);
        return taskRegistry.queue("MoveLocationsTask", simpleTaskBuilderFactory.builder(new Tasklet.Factory() {
            @Override
            public String getTaskName() {
                return "MoveLocations";
            }

            @Override
            public Tasklet create(Instant taskTime) {
                return new MoveLocationsTasklet(stringResource, model, copierWorker);
            }
        }));
    }
}
