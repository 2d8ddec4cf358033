/*
 * Wraps a date spinner so that callers work in HourMinute values. setTimeValue turns a time into a
 * Date on 1 January 1970 in the default time zone, and getTimeValue reads the hour and minute back
 * from the spinner's Date through a Calendar in the same zone.
 */
package com.jalvelio.ui.schedule;

import com.google.common.base.Preconditions;

import java.util.Calendar;
import java.util.Date;

import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

/**
 * A spinner for an hour and minute of the day, shown as "HH:mm".
 */
public class ScheduleHourMinuteEditor extends JSpinner {
    private static final long serialVersionUID = 1L;

    private static final String DISPLAY_FORMAT = "HH:mm";

    public ScheduleHourMinuteEditor() {
        // Starts at 00:00 with no lower or upper bound; each arrow click steps one minute.
        super(new SpinnerDateModel(toDate(new HourMinute(0, 0)), null, null, Calendar.MINUTE));
        JSpinner.DateEditor editor = new JSpinner.DateEditor(this, DISPLAY_FORMAT);
        editor.getTextField().setColumns(5);
        setEditor(editor);
    }

    /**
     * @return the time shown, seconds dropped
     */
    public HourMinute getTimeValue() {
        // This uses the same default-zone Calendar as toDate, so a time that is set reads back
        // with the same hour and minute.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime((Date) getValue());
        return new HourMinute(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    public void setTimeValue(HourMinute time) {
        Preconditions.checkNotNull(time, "time");
        setValue(toDate(time));
    }

    private static Date toDate(HourMinute time) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current date and milliseconds, so equal times always give the same
        // Date.
        calendar.clear();
        calendar.set(1970, Calendar.JANUARY, 1, time.getHour(), time.getMinute(), 0);
        return calendar.getTime();
    }
}
