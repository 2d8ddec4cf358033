/*
 * Holds a log summary task's progress percentage as a status value. accept passes it to the
 * visitor's overload for this type, and equals and hashCode add progress to what the base class
 * compares.
 */
package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Progress of a log summary task, as a percentage from 0 to 100.
 */
public class SummaryProgress extends TaskStatusValue {

    @JsonProperty(required = true)
    private int progress;

    @Override
    public void accept(TaskStatusValueVisitor visitor) {
        visitor.visit(this);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;

        SummaryProgress that = (SummaryProgress) o;

        return progress == that.progress;
    }

    @Override
    public int hashCode() {
        // Folds progress into the base hash with the 31 multiplier, so equal statuses hash alike.
        return 31 * super.hashCode() + progress;
    }
}
