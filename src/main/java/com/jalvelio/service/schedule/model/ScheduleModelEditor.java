/*
 * Mutable counterpart of ScheduleModel that pairs a daily editor with an advanced editor. build
 * builds each part and wraps them in a new ScheduleModel.
 */
package com.jalvelio.service.schedule.model;

public class ScheduleModelEditor {

    private DailyScheduleEditor daily;
    private AdvancedScheduleEditor advanced;

    public ScheduleModelEditor() {
        this.daily = new DailyScheduleEditor();
        this.advanced = new AdvancedScheduleEditor();
    }

    /**
     * The advanced part starts disabled with no times.
     */
    public ScheduleModelEditor(DailyScheduleEditor daily) {
        this.daily = daily;
        this.advanced = new AdvancedScheduleEditor();
    }

    public ScheduleModelEditor(DailyScheduleEditor daily, AdvancedScheduleEditor advanced) {
        this.daily = daily;
        this.advanced = advanced;
    }

    public DailyScheduleEditor getDaily() {
        return daily;
    }

    public AdvancedScheduleEditor getAdvanced() {
        return advanced;
    }

    /**
     * Each call builds new schedules from the editors' current state.
     */
    public ScheduleModel build() {
        return new ScheduleModel(daily.build(), advanced.build());
    }

}
