/*
 * Holds the schedule page's state against the server's "schedule" resource. loadScheduleModel
 * fetches the transfer model, refreshes the profiled active and time values and clears the
 * baseline. The next setScheduleModel, or the lazy getScheduleModel, then records a copy as
 * remoteModel. Edits replace only localModel. commit sends localModel with a put when it differs
 * from that baseline, then moves the baseline forward and records telemetry. Server errors become
 * CouldNotSaveOptionsException when an ErrorInfo can be parsed from them.
 */
package com.jalvelio.ui.options.pages;

import com.jalvelio.dto.schedule.ScheduleTransferModel;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.options.CouldNotSaveOptionsException;
import com.jalvelio.ui.options.TelemetryTracker;
import com.jalvelio.ui.rest.RestErrorInfoUtilities;
import com.jalvelio.ui.schedule.HourMinute;
import com.jalvelio.ui.schedule.UiScheduleModel;
import com.jalvelio.ui.settings.ConnectedUiSettings;
import com.jalvelio.ui.settings.SchedulerActiveSetting;
import com.jalvelio.ui.settings.SchedulerTimeSetting;
import com.jalvelio.validation.response.ErrorInfo;
import com.google.common.base.Preconditions;

import java.util.Optional;

import org.springframework.web.client.HttpStatusCodeException;

public class BackupScheduleUiModel implements BackupSchedulePanel.Model {
    private final RestService restService;
    private final ConnectedUiSettings settings;
    private final SchedulerTimeSetting schedulerTimeSetting;
    private final SchedulerActiveSetting schedulerActiveSetting;
    private final RestErrorInfoUtilities.Parser restErrorInfoParser;
    private final TelemetryTracker telemetryTracker;

    /**
     * Profiled values read by the last loadScheduleModel; updateScheduleModel reuses them instead
     * of reading the settings again.
     */
    private Optional<Boolean> profiledActive;
    private Optional<HourMinute> profiledTime;
    /**
     * localModel is the schedule being edited; remoteModel is a copy of the last loaded or saved
     * state.
     */
    private UiScheduleModel localModel;
    private UiScheduleModel remoteModel;

    public BackupScheduleUiModel(RestService restService,
                                 RestErrorInfoUtilities restErrorInfoUtilities,
                                 ConnectedUiSettings settings,
                                 SchedulerTimeSetting schedulerTimeSetting,
                                 SchedulerActiveSetting schedulerActiveSetting,
                                 TelemetryTracker telemetryTracker) {
        this.restService=restService;
        this.settings=settings;
        this.schedulerTimeSetting=schedulerTimeSetting;
        this.schedulerActiveSetting=schedulerActiveSetting;
        this.restErrorInfoParser = restErrorInfoUtilities.parser();
        this.telemetryTracker=telemetryTracker;
    }

    @Override
    public UiScheduleModel getScheduleModel() {
        // The first call loads from the server and keeps a copy as the baseline.
        if (localModel == null) {
            localModel = loadScheduleModel();
            remoteModel = new UiScheduleModel(localModel);
        }
        return localModel;
    }

    @Override
    public UiScheduleModel updateScheduleModel(UiScheduleModel model) {
        // Keeps only the user part by going through the transfer model and pairs it with the
        // cached profiled values. The result is returned as a new model rather than stored.
        model = new UiScheduleModel(
                new UiScheduleModel.UserModel(model.toTransferModel()),
                new UiScheduleModel.ProfileModel(profiledActive, profiledTime));

        return model;
    }

    @Override
    public void setScheduleModel(UiScheduleModel model) {
        Preconditions.checkNotNull(model, "model");
        localModel = model;
        // Only the first model set after a load becomes the baseline; later edits leave it as the
        // last known server state.
        if (remoteModel == null) {
            remoteModel = new UiScheduleModel(localModel);
        }
    }

    @Override
    public UiScheduleModel loadScheduleModel() {
        // Profiled values are refreshed as a side effect and reused by updateScheduleModel. The
        // baseline is dropped so the fresh server state set next replaces it.
        ScheduleTransferModel transfer = restService.getForObject("schedule", ScheduleTransferModel.class);
        remoteModel = null;
        profiledActive = schedulerActiveSetting.getProfiledValue(settings);
        profiledTime = schedulerTimeSetting.getProfiledValue(settings);

        return new UiScheduleModel(
                new UiScheduleModel.UserModel(transfer),
                new UiScheduleModel.ProfileModel(
                        profiledActive,
                        profiledTime));
    }

    /**
     * Does nothing when nothing was loaded or nothing changed. remoteModel is updated after a
     * successful put.
     */
    public void commit() {
        if (localModel != null && !localModel.equals(remoteModel)) {
            try {
                ScheduleTransferModel model = localModel.toTransferModel();
                restService.put("schedule", model);
                // The baseline moves forward only after the put returns, so a failed save leaves
                // the change pending for the next commit.
                remoteModel = new UiScheduleModel(localModel);
                telemetryTracker.track("schedule", model);
            } catch (HttpStatusCodeException ex) {
                // A response without parsable error info becomes a RuntimeException carrying the
                // status code.
                ErrorInfo errorInfo = restErrorInfoParser.parse(ex).orElseThrow(()->new RuntimeException(ex.getStatusCode().toString(),ex));
                throw new CouldNotSaveOptionsException(errorInfo.getTitle(),errorInfo.getDetail(),ex);
            }
        }
    }
}
