/*
 * Matches items modified no later than a fixed cutoff, and carries an optional rule id and a
 * recursive flag. Constructors that lack these default to an empty id and recursive true.
 * ruleId(long) copies the filter under a new id, and the cutoff can be printed as a day-first
 * date.
 */
package com.jalvelio.selection;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.OptionalLong;

public class ItemTimeFilter implements ItemFilter {

    private final OptionalLong ruleId;

    private final long lastModified;

    private final boolean recursive;

    static final String STORE_DATE_MASK = "dd/MM/yyyy";

    public ItemTimeFilter(long lastModified) {
        this(OptionalLong.empty(), lastModified, true);
    }

    public ItemTimeFilter(long lastModified, boolean recursive) {
        this(OptionalLong.empty(), lastModified, recursive);
    }

    public ItemTimeFilter(OptionalLong ruleId, long lastModified) {
        this(ruleId, lastModified, true);
    }

    public ItemTimeFilter(OptionalLong ruleId, long lastModified, boolean recursive) {
        // Only the rule id is checked. A filter without a rule must use OptionalLong.empty()
        // rather than null.
        if (null == ruleId) {
            throw new IllegalArgumentException("ruleId null");
        }

        this.ruleId = ruleId;
        this.lastModified = lastModified;
        this.recursive = recursive;
    }

    @Override
    public OptionalLong getRuleId() {
        return ruleId;
    }

    public long getLastModified() {
        return lastModified;
    }

    @Override
    public boolean isRecursive() {
        return recursive;
    }

    @Override
    public boolean match(SelectionItem item) {
        // The bound is inclusive: with a cutoff of 1000, an item at 1000 matches and one at 1001
        // does not.
        return item.getLastModified() <= lastModified;
    }

    @Override
    public void accept(FilterVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public ItemFilter ruleId(long ruleId) {
        return new ItemTimeFilter(OptionalLong.of(ruleId), getLastModified(), isRecursive());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ItemTimeFilter that = (ItemTimeFilter)o;

        if (this.lastModified != that.lastModified) {
            return false;
        }

        if (this.recursive != that.recursive) {
            return false;
        }

        // The rule id takes part in equality, so two filters with the same cutoff but different
        // ids are unequal.
        return ruleId.equals(that.ruleId);
    }

    @Override
    public int hashCode() {
        int result = ruleId.hashCode();
        // Folds the 64-bit cutoff into an int by XOR of its high and low halves, as Long.hashCode
        // does.
        result = 31 * result + (int)(lastModified ^ (lastModified >>> 32));
        result = 31 * result + (recursive ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ItemTimeFilter{" +
               "ruleId=" + ruleId +
               ", lastModified=" + lastModified +
               ", recursive=" + recursive +
               '}';
    }

    public String dateRepresentation() {
        // Creates a new SimpleDateFormat on each call, so no formatter instance is shared. The
        // cutoff is read as milliseconds since the epoch and formatted in the JVM default time
        // zone.
        DateFormat storeDateFormat = new SimpleDateFormat(STORE_DATE_MASK);
        return storeDateFormat.format(new Date(this.getLastModified()));
    }
}
