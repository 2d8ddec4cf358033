/*
 * Immutable JSON message describing tray state: a required version string plus an optional
 * notification, active task, list of failed tasks and GUI settings. Jackson builds it through the
 * annotated constructor, which checks the version and replaces a missing task list with an empty
 * one. Equality and hash cover all five fields.
 */
package com.jalvelio.dto.tray;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class TrayDto {

    private final String version;
    private final NotificationDto notification;
    private final TrayTaskDto activeTask;
    private final List<TrayTaskDto> failedTasks;
    private final GuiSettingsDto guiSettings;


    @JsonCreator
    public TrayDto(
            @JsonProperty(value = "version", required = true) String version,
            @JsonProperty(value = "notification") NotificationDto notification,
            @JsonProperty(value = "activeTask") TrayTaskDto activeTask,
            @JsonProperty(value = "failedTasks") List<TrayTaskDto> failedTasks,
            @JsonProperty(value = "guiSettings") GuiSettingsDto guiSettings
    ) {
        // Jackson's required flag rejects a missing key during binding, but checkNotNull also
        // catches an explicit null or a direct constructor call, throwing NullPointerException.
        this.version = Preconditions.checkNotNull(version);
        this.notification = notification;
        this.activeTask = activeTask;
        // Null becomes an immutable empty list, so getFailedTasks never returns null; under
        // NON_EMPTY that empty list is omitted again on output, so a document without the key and
        // one with an empty array read back as equal objects.
        this.failedTasks = Optional.ofNullable(failedTasks).orElseGet(Collections::emptyList);
        this.guiSettings = guiSettings;
    }

    public String getVersion() {
        return version;
    }

    public NotificationDto getNotification() {
        return notification;
    }

    public TrayTaskDto getActiveTask() {
        return activeTask;
    }

    public List<TrayTaskDto> getFailedTasks() {
        return failedTasks;
    }

    public GuiSettingsDto getGuiSettings() {
        return guiSettings;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        TrayDto trayDto = (TrayDto) o;
        return Objects.equals(version, trayDto.version) &&
                Objects.equals(notification, trayDto.notification) &&
                Objects.equals(activeTask, trayDto.activeTask) &&
                Objects.equals(failedTasks, trayDto.failedTasks) &&
                Objects.equals(guiSettings, trayDto.guiSettings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(version, notification, activeTask, failedTasks, guiSettings);
    }
}
