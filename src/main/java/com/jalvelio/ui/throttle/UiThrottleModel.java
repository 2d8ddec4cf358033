/*
 * Keeps the editable throttle schedule for the options UI and exchanges it with the service over
 * REST at "throttle". load fetches the schedule once and keeps a second instance as the state last
 * loaded, so commit can post only when something changed. Settings can pin the transfer limit
 * through a profile; the profile state is re-read on each load, and while a profile is active
 * commit sends nothing. The accessors all read localModel, so load must run before any of them.
 */
package com.jalvelio.ui.throttle;

import com.jalvelio.dto.throttle.ThrottleScheduleDto;
import com.jalvelio.mapper.throttle.ThrottleScheduleMapper;
import com.jalvelio.shared.throttle.SpeedLimitId;
import com.jalvelio.shared.throttle.ThrottleSchedule;
import com.jalvelio.shared.throttle.TimeSlot;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.options.TelemetryTracker;
import com.jalvelio.ui.settings.UiConnectionTransferLimitEnabledSetting;
import com.jalvelio.ui.settings.UiConnectionTransferLimitSetting;
import com.jalvelio.ui.settings.UiSettingsTransaction;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;

import org.springframework.http.HttpStatus;

public class UiThrottleModel
{
    private final RestService                         restService;
    private final TelemetryTracker                    telemetryTracker;
    private final UiSettingsTransaction               settings;
    private final UiConnectionTransferLimitEnabledSetting uiConnectionTransferLimitEnabledSetting;
    private final UiConnectionTransferLimitSetting       uiConnectionTransferLimitSetting;
    private final ThrottleScheduleMapper                throttleScheduleMapper;
    /**
     * Holds the schedule the user edits.
     */
    private ThrottleSchedule localModel;
    /**
     * Holds the schedule as last loaded; commit compares against it.
     */
    private ThrottleSchedule remoteModel;
    /**
     * Starts off with no limit until load reads the settings.
     */
    private UiThrottleProfileModel profileModel = new UiThrottleProfileModel(false, OptionalLong.empty());

    public UiThrottleModel(RestService restService, UiSettingsTransaction settings,
                           UiConnectionTransferLimitEnabledSetting uiConnectionTransferLimitEnabledSetting,
                           UiConnectionTransferLimitSetting uiConnectionTransferLimitSetting,
                           ThrottleScheduleMapper throttleScheduleMapper, TelemetryTracker telemetryTracker)
    {
        this.settings = settings;
        this.uiConnectionTransferLimitEnabledSetting = uiConnectionTransferLimitEnabledSetting;
        this.uiConnectionTransferLimitSetting = uiConnectionTransferLimitSetting;
        this.throttleScheduleMapper = throttleScheduleMapper;
        this.restService = restService;
        this.telemetryTracker = telemetryTracker;
    }

    OptionalInt getSpeedLimitId(DayOfWeek dayOfWeek, LocalTime time)
    {
        Optional<SpeedLimitId> limit = localModel.getSpeedLimit(dayOfWeek, time);
        if (limit.isPresent())
        {
            return OptionalInt.of(limit.get().getId());
        }

        return OptionalInt.empty();
    }

    boolean allSpeedsUnlimited()
    {
        return localModel.getSpeedLimits().isUnlimited();
    }

    OptionalLong getSpeedLimit(SpeedLimitId id)
    {
        return localModel.getSpeedLimits().getSpeed(id);
    }

    void setSpeedLimit(SpeedLimitId id, long speedInKb)
    {
        // Takes kilobytes and stores bytes: 100 KB becomes 102400.
        localModel.getSpeedLimits().setSpeed(id, speedInKb * 1024);
    }

    void setTimeSlots(List<TimeSlot> timeSlots)
    {
        localModel.setTimeSlots(timeSlots);
    }

    public void commit()
    {
        // Nothing is sent while a profile controls the limits, before the first load, or when the
        // edits match the loaded schedule.
        if (profileModel.isOn() || localModel == null || remoteModel.equals(localModel))
        {
            return;
        }

        ThrottleScheduleDto txModel = throttleScheduleMapper.exportTransferModel(localModel);
        restService.postForEntity("throttle", txModel, HttpStatus.class);
        telemetryTracker.track("throttle", txModel);
    }

    public void load()
    {
        // Only the first load fetches, so later calls keep unsaved edits and refresh just the
        // profile state.
        if (localModel == null)
        {
            localModel = loadUserModel();
            // The copy constructor gives commit a separate instance to compare edits against.
            remoteModel = new ThrottleSchedule(localModel);
        }

        profileModel = loadProfileModel();
    }

    private ThrottleSchedule loadUserModel()
    {
        ThrottleScheduleDto model = restService.getForObject("throttle", ThrottleScheduleDto.class);
        return throttleScheduleMapper.importTransferModel(model);
    }

    private UiThrottleProfileModel loadProfileModel()
    {
        // A profile applies if either the enabled flag or the limit setting is profiled.
        if (!uiConnectionTransferLimitEnabledSetting.isProfiled(settings) && !uiConnectionTransferLimitSetting.isProfiled(settings))
        {
            return new UiThrottleProfileModel(false, OptionalLong.empty());
        }

        // The setting holds kilobytes, so a value of 500 becomes 512000 bytes.
        long limitInBytes = uiConnectionTransferLimitSetting.getValue(settings) * 1024;
        return new UiThrottleProfileModel(true, OptionalLong.of(limitInBytes));
    }

    UiThrottleProfileModel getProfileModel()
    {
        return profileModel;
    }
}
