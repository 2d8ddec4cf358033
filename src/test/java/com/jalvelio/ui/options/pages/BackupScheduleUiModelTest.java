/*
 * Checks that after a reload replaces the schedule, setting it back to the first loaded value
 * still counts as a change, and commit sends it once. The stub RestService serves whatever
 * server[0] holds at each get and records every put body.
 */
package com.jalvelio.ui.options.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvelio.dto.schedule.ScheduleTransferModel;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.options.TelemetryTracker;
import com.jalvelio.ui.rest.RestErrorInfoUtilities;
import com.jalvelio.ui.schedule.UiScheduleModel;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * The schedule page model against a stub REST service holding one schedule.
 */
class BackupScheduleUiModelTest {

    @Test
    void editBackToEarlierValueAfterReloadIsSaved() {
        // A one-element array lets the stub serve whatever schedule the test stores there later.
        ScheduleTransferModel[] server = {new ScheduleTransferModel()};
        List<Object> puts = new ArrayList<>();
        RestService rest = new RestService(null, null) {
            @Override
            public <T> T getForObject(String path, Class<T> responseType, Object... uriVariables) {
                return responseType.cast(server[0]);
            }

            @Override
            public void put(String path, Object request, Object... uriVariables) {
                puts.add(request);
            }
        };
        // The two lambdas return an empty Optional for any settings, and telemetry is a no-op.
        BackupScheduleUiModel model = new BackupScheduleUiModel(rest, new RestErrorInfoUtilities(null, null), null,
                settings -> Optional.empty(), settings -> Optional.empty(), TelemetryTracker.NO_OP);

        UiScheduleModel first = model.loadScheduleModel();
        model.setScheduleModel(first);
        // The server now holds an enabled daily schedule at 08:00, which the reload below makes
        // current.
        server[0] = new ScheduleTransferModel(
                new ScheduleTransferModel.DailySchedule(true, LocalTime.of(8, 0)), null);
        model.setScheduleModel(model.loadScheduleModel());
        // A new UiScheduleModel built from the first load, so it differs from the current daily
        // schedule.
        model.setScheduleModel(new UiScheduleModel(first));
        model.commit();

        // Exactly one put: the edit back to the earlier value is saved, and nothing else is.
        assertEquals(1, puts.size());
    }
}
