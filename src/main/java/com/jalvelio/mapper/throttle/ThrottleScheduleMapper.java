package com.jalvelio.mapper.throttle;

import com.jalvelio.dto.throttle.SpeedLimitDto;
import com.jalvelio.dto.throttle.ThrottleScheduleDto;
import com.jalvelio.dto.throttle.TimeSlotDto;
import com.jalvelio.shared.throttle.SpeedLimit;
import com.jalvelio.shared.throttle.SpeedLimitId;
import com.jalvelio.shared.throttle.SpeedLimits;
import com.jalvelio.shared.throttle.ThrottleSchedule;
import com.jalvelio.shared.throttle.TimeSlot;
import com.jalvelio.shared.throttle.TimeSlots;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps the throttle schedule between its transfer form (REST, stored JSON) and the domain model
 * that the service and the UI work on. Speeds are bytes per second on both sides.
 */
public class ThrottleScheduleMapper {

    /**
     * Builds the schedule through {@link ThrottleSchedule#create}, so slots crossing the end of the
     * week are split there. A null transfer model gives the empty schedule (no limits, no slots).
     * The limit list of the result is mutable, so the UI can change speeds on it.
     */
    public ThrottleSchedule importTransferModel(ThrottleScheduleDto transferModel) {
        ThrottleScheduleDto dto = transferModel == null ? new ThrottleScheduleDto() : transferModel;

        // An ArrayList is handed on, which is what keeps the result's limit list open to the UI's
        // speed changes.
        List<SpeedLimit> speedLimits = new ArrayList<>();
        for (SpeedLimitDto speedLimit : dto.getSpeedLimits()) {
            speedLimits.add(new SpeedLimit(new SpeedLimitId(speedLimit.getId()), speedLimit.getSpeedInBytesPerSecond()));
        }

        List<TimeSlot> timeSlots = new ArrayList<>();
        // Every slot field is required. A missing one throws NullPointerException naming the
        // field, and no partial schedule is returned.
        for (TimeSlotDto timeSlot : dto.getTimeSlots()) {
            timeSlots.add(new TimeSlot(
                    Preconditions.checkNotNull(timeSlot.getStartDay(), "startDay"),
                    Preconditions.checkNotNull(timeSlot.getEndDay(), "endDay"),
                    Preconditions.checkNotNull(timeSlot.getStartTime(), "startTime"),
                    Preconditions.checkNotNull(timeSlot.getEndTime(), "endTime"),
                    new SpeedLimitId(timeSlot.getSpeedLimitId())));
        }

        // Slots crossing the week end are split inside create, so the result can hold more slots
        // than the input.
        return ThrottleSchedule.create(new SpeedLimits(speedLimits), new TimeSlots(timeSlots));
    }

    /**
     * Writes the schedule as it is now, including any split done on import. A null schedule throws
     * NullPointerException.
     */
    public ThrottleScheduleDto exportTransferModel(ThrottleSchedule schedule) {
        Preconditions.checkNotNull(schedule, "schedule");

        List<SpeedLimitDto> speedLimits = new ArrayList<>();
        for (SpeedLimit speedLimit : schedule.getSpeedLimits()) {
            speedLimits.add(new SpeedLimitDto(speedLimit.getId().getId(), speedLimit.getSpeed()));
        }

        List<TimeSlotDto> timeSlots = new ArrayList<>();
        for (TimeSlot timeSlot : schedule.getTimeSlots()) {
            timeSlots.add(new TimeSlotDto(timeSlot.getStartDay(), timeSlot.getEndDay(), timeSlot.getStartTime(),
                    timeSlot.getEndTime(), timeSlot.getSpeedLimit().getId()));
        }

        return new ThrottleScheduleDto(speedLimits, timeSlots);
    }
}
