/*
 * Keeps the account property "next.backup.time" current. The constructor registers the instance on
 * the Guava EventBus, so handling starts once the bean is built. A schedule-settings change uses
 * the new model from the event, while a PublishNextBackupTimeEvent reads the current model from
 * ScheduleService. In both cases the model's next trigger after now is formatted as a UTC ISO-8601
 * string and sent through AccountPropertiesService.
 */
package com.jalvelio.storageplatform;

import com.jalvelio.service.backup.PublishNextBackupTimeEvent;
import com.jalvelio.service.schedule.ScheduleService;
import com.jalvelio.service.schedule.ScheduleSettingsChangedEvent;
import com.jalvelio.service.schedule.model.ScheduleModel;
import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NextBackupTimePublisher {

    private static final String NEXT_BACKUP_TIME = "next.backup.time";

    private final ScheduleService scheduleService;
    private final AccountPropertiesService accountPropertiesService;

    @Autowired
    public NextBackupTimePublisher(EventBus eventBus, ScheduleService scheduleService, AccountPropertiesService accountPropertiesService) {
        this.scheduleService = scheduleService;
        this.accountPropertiesService = accountPropertiesService;
        eventBus.register(this);
    }

    @Subscribe
    public void handleScheduleSettingsChanged(ScheduleSettingsChangedEvent event) {
        ScheduleModel oldModel = event.getOldModel();
        ScheduleModel newModel = event.getNewModel();

        // When ScheduleModel.equals reports no change, no remote patch is sent.
        if (oldModel.equals(newModel)) {
            return;
        }

        publishNextBackupTime(newModel);
    }

    @Subscribe
    public void handleBackupStarted(PublishNextBackupTimeEvent event) {
        publishNextBackupTime(scheduleService.getScheduleModel());
    }

    private void publishNextBackupTime(ScheduleModel scheduleModel) {
        // ImmutableMap.of builds a single-entry map, so each call patches only this one key.
        accountPropertiesService.patchProperties(ImmutableMap.of(NEXT_BACKUP_TIME, getNextBackupTime(scheduleModel)));
    }

    /**
     * With no future trigger the Optional is empty, and that empty value is still sent under the
     * key. A trigger instant is rendered in UTC, so the string ends in "Z".
     */
    private Optional<Object> getNextBackupTime(ScheduleModel scheduleModel) {
        return scheduleModel.getNextTrigger(Instant.now())
                .map((t) -> OffsetDateTime.ofInstant(t, ZoneOffset.UTC))
                .map(OffsetDateTime::toString);
    }

}
