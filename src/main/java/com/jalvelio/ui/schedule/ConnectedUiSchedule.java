package com.jalvelio.ui.schedule;

import com.jalvelio.dto.schedule.ScheduleTransferModel;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.settings.ConnectedUiSettings;
import com.jalvelio.ui.settings.SchedulerActiveSetting;
import com.jalvelio.ui.settings.SchedulerTimeSetting;
import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The schedule held by the service: every read fetches it over REST together with the profile
 * overrides, every write sends it back. Edits are grouped with {@link #beginTransaction(boolean)}.
 */
@Component
public class ConnectedUiSchedule implements UiSchedule {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectedUiSchedule.class);

    /**
     * One path is used both to read and to replace the schedule.
     */
    private static final String SCHEDULE_PATH = "schedule";

    private final RestService restService;
    private final ConnectedUiSettings settings;
    private final SchedulerActiveSetting schedulerActiveSetting;
    private final SchedulerTimeSetting schedulerTimeSetting;

    @Autowired
    public ConnectedUiSchedule(RestService restService,
                               ConnectedUiSettings settings,
                               SchedulerActiveSetting schedulerActiveSetting,
                               SchedulerTimeSetting schedulerTimeSetting) {
        this.restService = restService;
        this.settings = settings;
        this.schedulerActiveSetting = schedulerActiveSetting;
        this.schedulerTimeSetting = schedulerTimeSetting;
    }

    /**
     * Opens a transaction over this schedule; its commit writes here.
     *
     * @param lazy if {@code true} the schedule is fetched on first use instead of now
     */
    public UiScheduleTransaction beginTransaction(boolean lazy) {
        return new UiScheduleTransaction(this, lazy);
    }

    @Override
    public UiScheduleModel getModel() {
        // Each call is a fresh REST request; nothing is cached between calls.
        ScheduleTransferModel transfer = restService.getForObject(SCHEDULE_PATH, ScheduleTransferModel.class);
        // A missing body reads as the default schedule, as the transfer model defines it.
        if (transfer == null) {
            transfer = new ScheduleTransferModel();
        }
        // The profile part is read from settings on each call, next to the user part from the
        // service.
        return new UiScheduleModel(
                new UiScheduleModel.UserModel(transfer),
                new UiScheduleModel.ProfileModel(
                        schedulerActiveSetting.getProfiledValue(settings),
                        schedulerTimeSetting.getProfiledValue(settings)));
    }

    @Override
    public void setModel(UiScheduleModel model) {
        // A null model is rejected before any request is sent.
        Preconditions.checkNotNull(model, "model");
        ScheduleTransferModel transfer = model.toTransferModel();
        LOGGER.debug("Saving schedule {}", transfer);
        // The whole transfer model is sent each time, not only the changed fields.
        restService.put(SCHEDULE_PATH, transfer);
    }
}
