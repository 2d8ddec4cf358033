/*
 * Holds an id and a fixed list of stack frames, and renders the frames as text in full, filtered
 * or abbreviated form. The constructor copies the given list into an unmodifiable list, so later
 * changes to the caller's list do not show here. Equality and hashing use both the id and the
 * frames. Every rendered frame line starts with four spaces and "at " and ends with the platform
 * line separator. The abbreviated form takes the list from StackTraceUtil.getAbbreviatedFrames and
 * prints each ELLIPSIS entry as "    ...".
 */
package com.jalvelio.ui.guipolicy;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class StackTrace {
    private final int id;
    private final List<StackTraceElement> frames;

    /**
     * A null frames list throws NullPointerException; StackTraceFactory calls this with an id
     * shared by every trace whose frames hash the same.
     */
    StackTrace(int id, List<StackTraceElement> frames) {
        Preconditions.checkNotNull(frames);
        this.id = id;
        this.frames = Collections.unmodifiableList(new ArrayList<>(frames));
    }

    public int getId() {
        return id;
    }

    public List<StackTraceElement> getFrames() {
        return frames;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StackTrace that = (StackTrace) o;

        if (id != that.id) return false;
        return frames.equals(that.frames);
    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + frames.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "StackTrace{" +
               "id=" + id +
               ", frames=" + frames +
               '}';
    }

    /**
     * Returns the first frame satisfying the given condition, or an empty Optional
     */
    public Optional<StackTraceElement> firstFrame(Predicate<StackTraceElement> pred) {
        return frames.stream().filter(pred).findFirst();
    }

    /**
     * Returns an empty string when no frame matches the predicate.
     */
    public String formatMatchingFrames(Predicate<StackTraceElement> pred) {
        return frames.stream()
                     .filter(pred)
                     .map(StackTraceElement::toString)
                     .map(s -> "    at " + s + System.lineSeparator())
                     .collect(Collectors.joining());
    }

    public String formatAllFrames() {
        return frames.stream()
                     .map(StackTraceElement::toString)
                     .map(s -> "    at " + s + System.lineSeparator())
                     .collect(Collectors.joining());
    }

    /**
     * The ELLIPSIS check compares by identity, which works because getAbbreviatedFrames inserts
     * that same static instance in place of the removed frames.
     */
    public String formatAbbreviatedFrames() {
        List<StackTraceElement> abbreviatedFrames = StackTraceUtil.getAbbreviatedFrames(frames);
        return abbreviatedFrames.stream()
                                .map(frame -> (frame == StackTraceUtil.ELLIPSIS ? "    ..." : "    at " + frame.toString()) + System.lineSeparator())
                                .collect(Collectors.joining());
    }

    /**
     * Adds a header line with the id above all frames; formatAbbreviated below uses the same
     * header over the shortened frames.
     */
    public String format() {
        return "    [StackTrace " + id + "]" + System.lineSeparator() + formatAllFrames();
    }

    public String formatAbbreviated() {
        return "    [StackTrace " + id + "]" + System.lineSeparator() + formatAbbreviatedFrames();
    }
}
