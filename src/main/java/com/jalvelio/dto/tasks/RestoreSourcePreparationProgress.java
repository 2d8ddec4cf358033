package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Task status value carrying the progress of preparing a restore source; equality covers the
 * status string and the progress.
 */
public class RestoreSourcePreparationProgress extends TaskStatusValue {

    @JsonProperty(required = true) private TaskProgress progress;

    /**
     * Get the value of the progress property.
     *
     * @return the value of the progress property.
     */
    public TaskProgress getProgress() {
        return this.progress;
    }

    /**
     * Set the value of the progress property.
     *
     * @param value The new value for the property.
     */
    public void setProgress(TaskProgress value) {
        this.progress = value;
    }

    @Override
    public void accept(TaskStatusValueVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RestoreSourcePreparationProgress that = (RestoreSourcePreparationProgress) o;

        if (getStatusString() != null ? !getStatusString().equals(that.getStatusString()) : that.getStatusString() != null)
            return false;

        // Throws NullPointerException when this object's progress is null; the required flag only
        // guards deserialized input.
        return progress.equals(that.progress);
    }

    @Override
    public int hashCode() {
        int result = getStatusString() != null ? getStatusString().hashCode() : 0;
        // Null progress throws here too, so call setProgress before putting the value in a
        // hash-based collection.
        result = 31 * result + progress.hashCode();
        return result;
    }

}
