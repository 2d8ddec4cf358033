package com.jalvelio.dto.tasks;

import java.util.Objects;

/**
 * A side activity of a backup mount (for example downloading its cache) with its own message and
 * progress. The backup updates position and total from a transfer callback while status polls
 * read them, so the fields are volatile.
 */
public class ActivityInfo {
    private volatile String message;
    /**
     * volatile also makes each 64-bit read and write atomic; position and total are still read
     * separately, so one poll may pair values from different updates.
     */
    private volatile long position;
    private volatile long total;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @return how much of the activity is done, in the same unit as {@link #getTotal()}
     */
    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    /**
     * @return the size of the whole activity; 0 while it is not known
     */
    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    /**
     * All fields are mutable, so equality and hash change while the activity runs; instances in
     * hash-based collections must not be updated.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ActivityInfo that = (ActivityInfo) o;

        if (position != that.position) return false;
        if (total != that.total) return false;
        return Objects.equals(message, that.message);
    }

    @Override
    public int hashCode() {
        int result = message != null ? message.hashCode() : 0;
        // Folds 64 bits into 32 as Long.hashCode does: position 4294967296 (1 << 32) gives 1.
        result = 31 * result + (int) (position ^ (position >>> 32));
        result = 31 * result + (int) (total ^ (total >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "ActivityInfo{" +
                "message='" + message + '\'' +
                ", position=" + position +
                ", total=" + total +
                '}';
    }
}
