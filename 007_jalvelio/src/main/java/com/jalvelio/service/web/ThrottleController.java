package com.jalvelio.service.web;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.throttle.ThrottleScheduleDto;
import com.jalvelio.mapper.throttle.ThrottleScheduleMapper;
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
    private final ThrottleScheduleMapper throttleScheduleMapper;
    private final StringResource stringResource;

    @Autowired
    public ThrottleController(ThrottleScheduleService throttleScheduleService,
                              ThrottleScheduleMapper throttleScheduleMapper, StringResource stringResource) {
        this.throttleScheduleService = throttleScheduleService;
        this.throttleScheduleMapper = throttleScheduleMapper;
        this.stringResource = stringResource;
    }

    @GetMapping("throttle")
    public ThrottleScheduleDto getThrottle() {
        return throttleScheduleService.getTransferModel();
    }

    /**
     * A schedule that does not map to the one backups follow (a negative speed, a time slot without
     * its days or times) is refused with 400.
     */
    @PostMapping("throttle")
    public void postThrottle(@RequestBody ThrottleScheduleDto model) throws IOException {
        try {
            throttleScheduleMapper.importTransferModel(model);
        }
        catch (IllegalArgumentException | NullPointerException ex) {
            throw new BadRequestException(stringResource.format("throttle.validation.invalid.0", ex.getMessage()), ex);
        }
        throttleScheduleService.setTransferModel(model);
    }
}
