/*
 * Exposes the backup schedule over HTTP by translating between the service's ScheduleModel and the
 * ScheduleTransferModel the UI exchanges. GET copies the daily part's enabled flag and time, and
 * the advanced part's enabled flag and times, into the transfer shape. PUT does the reverse,
 * building a ScheduleModel from the same four values and handing it to the service. Both parts
 * always travel together in each direction.
 */
package com.jalvelio.service.web;

import com.jalvelio.dto.schedule.ScheduleTransferModel;
import com.jalvelio.service.schedule.ScheduleService;
import com.jalvelio.service.schedule.model.AdvancedScheduleEditor;
import com.jalvelio.service.schedule.model.DailyScheduleEditor;
import com.jalvelio.service.schedule.model.ScheduleModel;
import com.jalvelio.service.schedule.model.ScheduleModelEditor;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * The backup schedule: daily, or advanced per weekday.
 */
@RestController
public class ScheduleController {

    private final ScheduleService scheduleService;

    @Autowired
    public ScheduleController(ScheduleService scheduleService) {
        this.scheduleService = scheduleService;
    }

    @GetMapping("schedule")
    public ScheduleTransferModel getSchedule() {
        // Read once, so both parts of the answer come from the same model instance.
        ScheduleModel model = scheduleService.getScheduleModel();
        return new ScheduleTransferModel(
                new ScheduleTransferModel.DailySchedule(model.getDaily().isEnabled(), model.getDaily().getTime()),
                new ScheduleTransferModel.AdvancedSchedule(model.getAdvanced().isEnabled(), model.getAdvanced().getTimes()));
    }

    @PutMapping("schedule")
    public void setSchedule(@RequestBody ScheduleTransferModel schedule) throws IOException {
        // The body's fields are copied into editors, and build() yields the model the service
        // receives; a body without a daily or advanced part fails on the getter chain before the
        // service is called, and an IOException from the service propagates out of the route.
        scheduleService.setScheduleModel(new ScheduleModelEditor(
                new DailyScheduleEditor(schedule.getDaily().isEnabled(), schedule.getDaily().getTime()),
                new AdvancedScheduleEditor(schedule.getAdvanced().isEnabled(), schedule.getAdvanced().getTimes())).build());
    }
}
