/*
 * Reads and replaces the throttle schedule through ThrottleScheduleService on the one path
 * throttle, GET returning the service's transfer model and POST handing the posted model to it
 * unchanged.
 */
package com.jalvelio.service.web;

import com.jalvelio.dto.throttle.ThrottleScheduleDto;
import com.jalvelio.service.throttle.ThrottleScheduleService;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * The network utilisation schedule (throttle map) that backups follow.
 */
@RestController
public class ThrottleController {

    private final ThrottleScheduleService throttleScheduleService;

    @Autowired
    public ThrottleController(ThrottleScheduleService throttleScheduleService) {
        this.throttleScheduleService = throttleScheduleService;
    }

    @GetMapping("throttle")
    public ThrottleScheduleDto getThrottle() {
        return throttleScheduleService.getTransferModel();
    }

    @PostMapping("throttle")
    public void postThrottle(@RequestBody ThrottleScheduleDto model) throws IOException {
        // The posted model is passed on as a whole; an IOException from the service is not caught
        // and fails the request.
        throttleScheduleService.setTransferModel(model);
    }
}
