/*
 * A filter template carrying one millisecond time value that hands itself to the filter template
 * visitor.
 */
package com.jalvelio.selection.schema;

/**
 * Stored time filter: the last-modified time in milliseconds it compares items against.
 */
public class TimeFilterTemplate extends FilterTemplate {
    private long time;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public void accept(FilterTemplateVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        // The cast runs only after super.equals returned true, through the short-circuit of &&.
        return super.equals(o) && time == ((TimeFilterTemplate) o).time;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Long.hashCode(time);
    }
}
