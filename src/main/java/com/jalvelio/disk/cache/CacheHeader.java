/*
 * Describes one saved cache entry by the names of its first and last items and by the commit id
 * that names its files. contains() lets two such ranges be tested against each other through
 * CacheEntryComparator without loading any data. The Jackson constructor restores all three
 * values; the one taking CacheData leaves commitId null.
 */
package com.jalvelio.disk.cache;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Objects;

public class CacheHeader {

    private final String first;

    private final String last;

    private String commitId;

    // for Jackson
    @JsonCreator
    CacheHeader(@JsonProperty("commitId") String commitId,
                @JsonProperty("first") String first,
                @JsonProperty("last") String last) {
        this.commitId = commitId;
        this.first = first;
        this.last = last;
    }

    /**
     * Throws IllegalStateException when the data is null or holds no items. The range is taken
     * from the names at positions 0 and size-1, so it follows whatever order the list already has.
     */
    CacheHeader(CacheData cacheData) {
        Preconditions.checkState(cacheData != null && !cacheData.getItems().isEmpty(),
                "cache entry should contain data");
        List<ScanItemData> items = cacheData.getItems();
        this.first = items.get(0).getName();
        this.last = items.get(items.size() - 1).getName();
    }

    public String getFirst() {
        return first;
    }

    public String getLast() {
        return last;
    }

    public String getCommitId() {
        return commitId;
    }

    /**
     * Also true when the other range merely overlaps this one, such as a range that starts inside
     * this one and ends past it, not only when it lies wholly within it.
     */
    public boolean contains(CacheEntryComparator comparator, CacheHeader that) {
        return comparator.compare(this, that) == 0;
    }

    /**
     * commitId is part of equality, so two headers over the same range but from different saves
     * are unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof CacheHeader that)) {
            return false;
        } else {
            return Objects.equals(getFirst(), that.getFirst()) &&
                    Objects.equals(getLast(), that.getLast()) &&
                    Objects.equals(getCommitId(), that.getCommitId());
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(getFirst(), getLast(), getCommitId());
    }
}
