/*
 * One page of task log entries with the required indexes of its first and last entry, compared and
 * hashed over all three.
 */
package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class TaskLogPage {
    private List<TaskLogEntry> entries;
    @JsonProperty(required = true)
    private int firstEntryIndex;
    @JsonProperty(required = true)
    private int lastEntryIndex;

    /**
     * Creates the list on first read and returns it live; with no setter, entries are added
     * through this list.
     */
    public List<TaskLogEntry> getEntries() {
        if (entries == null) {
            entries = new ArrayList<>();
        }
        return entries;
    }

    public int getFirstEntryIndex() {
        return firstEntryIndex;
    }

    public void setFirstEntryIndex(int value) {
        this.firstEntryIndex = value;
    }

    public int getLastEntryIndex() {
        return lastEntryIndex;
    }

    public void setLastEntryIndex(int value) {
        this.lastEntryIndex = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TaskLogPage that = (TaskLogPage) o;

        if (this.getFirstEntryIndex() != that.getFirstEntryIndex()) {
            return false;
        }
        if (this.getLastEntryIndex() != that.getLastEntryIndex()) {
            return false;
        }
        // Going through getEntries makes a page whose list was never touched equal one with an
        // empty list.
        return this.getEntries().equals(that.getEntries());
    }

    @Override
    public int hashCode() {
        // Entries hash first, then each index is folded in by multiplying by 31 and adding. For
        // example, an empty list (hash 1) with indexes 0 and 9 gives 31, then 961 + 9 = 970.
        int result = this.getEntries().hashCode();
        result = 31 * result + this.getFirstEntryIndex();
        result = 31 * result + this.getLastEntryIndex();
        return result;
    }
}
