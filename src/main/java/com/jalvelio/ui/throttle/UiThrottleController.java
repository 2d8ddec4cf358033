/*
 * Converts between the throttle schedule's time slots and a grid of limit ids, one row per weekday
 * and one column per hour after column 0. createTableModel must run first because every grid
 * method uses the table model it creates. Loading fills the grid cell by cell from the model.
 * Saving walks the grid in week order and turns each run of equal ids into one TimeSlot.
 */
package com.jalvelio.ui.throttle;

import com.jalvelio.common.StringResource;
import com.jalvelio.shared.throttle.SpeedLimitId;
import com.jalvelio.shared.throttle.TimeSlot;
import com.jalvelio.ui.schedule.UiDayOfWeek;
import com.google.common.collect.Lists;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.OptionalInt;
import java.util.OptionalLong;

class UiThrottleController
{
    private final StringResource strRes;
    private ThrottleMapTableModel tableModel;
    private UiThrottleModel       model;
    /**
     * Holds the limit chosen for painting as a 0-based index; cells store it plus one.
     */
    private int                   selectedLimit                  = 0;

    /**
     * Marks where the current run of equal limits began while the grid is scanned.
     */
    private static class TableEntry
    {
        int row;
        int col;
        int limit;

        TableEntry(int row, int col, int limit)
        {
            this.row = row;
            this.col = col;
            this.limit = limit;
        }
    }

    UiThrottleController(StringResource strRes, UiThrottleModel model)
    {
        this.strRes = strRes;
        this.model = model;
    }

    ThrottleMapTableModel createTableModel()
    {
        tableModel = new ThrottleMapTableModel(strRes);
        tableModel.setEntries(createEntries());
        return tableModel;
    }

    void clearEntries()
    {
        // Every cell is set to limit id 1, column 0 included.
        Integer[][] cleared = new Integer[tableModel.getRowCount()][tableModel.getColumnCount()];
        for (Integer[] row : cleared)
        {
            Arrays.fill(row, 1);
        }
        tableModel.setEntries(cleared);
    }

    void resetDefaultEntries()
    {
        tableModel.setEntries(createDefaultEntries());
    }

    private boolean defaultsChanged(Integer[][] defaults, Integer[][] current)
    {
        // True when the grid differs from the defaults or when any speed is limited.
        return !Arrays.deepEquals(defaults, current) || !model.allSpeedsUnlimited();
    }

    void saveContentsToUiModel()
    {
        List<TimeSlot> timeSlots = new ArrayList<>();
        var defaults = createDefaultEntries();
        var entries = tableModel.getEntries();

        if (!defaultsChanged(defaults, entries))
        {
            model.setTimeSlots(Lists.newArrayList());
        }

        TableEntry entry = null;
        // Cells are scanned row by row from Monday hour 0 onward, and each change of id closes the
        // previous run. With the defaults, Monday hours 0–4 hold 2 and hour 5 holds 1, so a slot
        // from Monday 00:00 to 05:00 with id 2 is added.
        for (int row = 0; row < entries.length; ++row)
        {
            for (int col = 1; col < entries[row].length; ++col)
            {
                entry = createTimeSlot(timeSlots, entries[row][col], entry, row, col);
            }
        }

        if (entry != null)
        {
            // The final run is closed at Monday 00:00, row 0 column 1, so it wraps round the end
            // of the week.
            addTimeSlot(timeSlots, entry, 0, 1);
        }

        model.setTimeSlots(timeSlots);
    }

    void load()
    {
        model.load();
    }

    private TableEntry createTimeSlot(List<TimeSlot> timeSlots, int currentLimit, TableEntry entry, int row, int col)
    {
        if (entry == null)
        {
            entry = new TableEntry(row, col, currentLimit);
        }
        else if (currentLimit != entry.limit)
        {
            // The slot ends at the current cell's hour, which is the first hour of the new run.
            // The end is exclusive.
            addTimeSlot(timeSlots, entry, row, col);

            entry = null;
            if (row != tableModel.getRowCount() && col != tableModel.getColumnCount())
            {
                entry = new TableEntry(row, col, currentLimit);
            }
        }

        return entry;
    }

    private void addTimeSlot(List<TimeSlot> timeSlots, TableEntry entry, int row, int column)
    {
        DayOfWeek startDay = DayOfWeek.values()[entry.row];
        DayOfWeek endDay = DayOfWeek.values()[row];
        // Column c stands for hour c − 1, and row r for the r-th weekday starting at Monday.
        LocalTime startTime = LocalTime.of(entry.col - 1, 0);
        LocalTime endTime = LocalTime.of(column - 1, 0);
        TimeSlot timeSlot = new TimeSlot(startDay, endDay, startTime, endTime, new SpeedLimitId(entry.limit));
        timeSlots.add(timeSlot);
    }

    void setSelectedLimit(int selectedLimit)
    {
        this.selectedLimit = selectedLimit;
    }

    int getSelectedLimit()
    {
        return selectedLimit;
    }

    OptionalLong getSpeedLimit(SpeedLimitId limitId)
    {
        return model.getSpeedLimit(limitId);
    }

    UiThrottleProfileModel getProfileModel()
    {
        return model.getProfileModel();
    }

    private Integer[][] createEntries()
    {
        Integer[][] entries = createDefaultEntries();
        for (int row = 0; row < entries.length; row++)
        {
            for (int col = 1; col < entries[row].length; col++)
            {
                int dayOfWeek = row + 1;
                DayOfWeek dow = DayOfWeek.of(dayOfWeek);
                // Cells the model has no slot for keep their default value. localModel must
                // already be loaded.
                OptionalInt limit = model.getSpeedLimitId(dow, LocalTime.of(col - 1, 0));
                if (limit.isPresent())
                {
                    entries[row][col] = limit.getAsInt();
                }
            }
        }

        return entries;
    }

    private Integer[][] createDefaultEntries()
    {
        Integer[][] defaults = new Integer[tableModel.getRowCount()][tableModel.getColumnCount()];
        for (int row = 0; row < defaults.length; row++)
        {
            for (int col = 1; col < defaults[row].length; col++)
            {
                setDefaultValue(defaults, row, col);
            }
        }
        return defaults;
    }

    private void setDefaultValue(Integer[][] cell, int row, int col)
    {
        // Weekdays get id 1 in columns 6–19 (hours 5–18) and id 2 for the other hours. Rows 5 and
        // 6, Saturday and Sunday, get id 3 all day.
        int value = 3;
        if (row < 5) // monday - friday
        {
            value = col >= 6 && col <= 19 ? 1 : 2;
        }
        cell[row][col] = value;
    }

    String getSpeed(int row, int col)
    {
        int id = (Integer) tableModel.getValueAt(row, col);

        OptionalLong speed = getSpeedForLimitInKB(new SpeedLimitId(id));
        if (speed.isPresent())
        {
            // The speed is shown in kilobytes, rounded up; a limit with no speed reads as
            // unlimited.
            return String.format("%s %s", speed.getAsLong(), strRes.getString("ui.throttlemap.kb.per.second"));
        }

        return strRes.getString("ui.throttlemap.unlimited");
    }

    String getTimeString(int row, int col)
    {
        String dayName = UiDayOfWeek.getDayOfWeekText(DayOfWeek.values()[row]).toText(strRes);
        int hour = (col - 1);

        // For example, row 2 and column 15 give Wednesday's text followed by "14h00 - 14h59".
        return String.format("%s %sh00 - %sh59", dayName, hour, hour);
    }

    private OptionalLong getSpeedForLimitInKB(SpeedLimitId speedId)
    {
        OptionalLong speedLimit = model.getSpeedLimit(speedId);
        if (speedLimit.isPresent())
        {
            return OptionalLong.of(roundUpToNextKb(speedLimit.getAsLong()));
        }

        return OptionalLong.empty();
    }

    private static long roundUpToNextKb(long bytesPerSecond)
    {
        // Rounds up, so 1 byte becomes 1 KB, 1024 bytes stay 1 KB, and 1025 bytes become 2 KB.
        return (bytesPerSecond + 1024 - 1) / 1024;
    }

    /**
     * Takes kilobytes; the model stores bytes.
     */
    void setSpeedLimit(int id, long speedInKb)
    {
        model.setSpeedLimit(new SpeedLimitId(id), speedInKb);
    }
}
