/*
 * Value describing one component for JSON: its path, how many items it holds and their total size.
 * Jackson builds it through the annotated constructor, which rejects a null or empty path.
 * Equality compares the path arrays element by element together with both counts.
 */
package com.jalvelio.backup.meta;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;
import java.util.Objects;

/**
 * ALWAYS makes all three properties appear in serialized output, even when they hold default
 * values.
 */
@JsonInclude(value = JsonInclude.Include.ALWAYS)
public class ComponentInfo {
    @SuppressFBWarnings(value = "EI_EXPOSE_REP")
    public String[] getPath() {
        return path;
    }

    public int getItemCount() {
        return itemCount;
    }

    public long getTotalItemSize() {
        return totalItemSize;
    }

    /**
     * Full path to the component.
     */
    private final String[] path;

    /**
     * Number of items belonging to the component
     */
    private final int itemCount;

    /**
     * Total size of the items contained by the component
     */
    private final long totalItemSize;

    /**
     * @param path          must not be empty, and not null
     */
    @SuppressFBWarnings(value = "EI_EXPOSE_REP2")
    public ComponentInfo(@JsonProperty(value = "path", required = true) String[] path,
                         @JsonProperty(value = "itemCount", required = true) int itemCount,
                         @JsonProperty(value = "totalItemSize", required = true) long totalItemSize) {
        Preconditions.checkNotNull(path, "path");
        // A zero-length path throws IllegalArgumentException; an accepted array is stored as
        // passed in.
        Preconditions.checkArgument(path.length > 0, "path empty");
        this.path = path;
        this.itemCount = itemCount;
        this.totalItemSize = totalItemSize;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ComponentInfo info = (ComponentInfo) o;
        return itemCount == info.itemCount && totalItemSize == info.totalItemSize &&
                Arrays.equals(path, info.path);

    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes the path contents, matching Arrays.equals in equals, so instances
        // with equal arrays and counts hash alike.
        int result = Objects.hash(itemCount, totalItemSize);
        result = 31 * result + Arrays.hashCode(path);
        return result;
    }
}
