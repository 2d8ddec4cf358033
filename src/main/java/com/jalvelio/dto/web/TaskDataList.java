/*
 * Wraps a list of stream strings, created empty on first read so getStreams never returns null.
 * equals and hashCode use that getter, so a null list equals an empty one.
 */
package com.jalvelio.dto.web;

import java.util.ArrayList;
import java.util.List;

public class TaskDataList {
    private List<String> streams;

    public List<String> getStreams() {
        if (streams == null) {
            streams = new ArrayList<>();
        }
        return streams;
    }

    public void setStreams(List<String> value) {
        this.streams = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TaskDataList that = (TaskDataList) o;
        return getStreams().equals(that.getStreams());
    }

    @Override
    public int hashCode() {
        return getStreams().hashCode();
    }

    @Override
    public String toString() {
        // Reads the raw field, so it prints null until getStreams has run.
        return "TaskDataList{streams=" + streams + "}";
    }
}
