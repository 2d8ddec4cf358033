package com.jalvelio.dto.cache;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * What the local index cache holds: how many index entries and their total size in bytes. Both are
 * always written, zeros included: the reader requires them.
 */
@JsonInclude(JsonInclude.Include.ALWAYS)
public class IndexInfoDto {

    private final long count;
    private final long size;

    /**
     * Both values are primitive, so they can never be null, but nothing rejects negative numbers.
     */
    @JsonCreator
    public IndexInfoDto(@JsonProperty(value = "count", required = true) long count,
                        @JsonProperty(value = "size", required = true) long size) {
        this.count = count;
        this.size = size;
    }

    public long getCount() {
        return count;
    }

    /**
     * @return the total size of the cached index in bytes
     */
    public long getSize() {
        return size;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IndexInfoDto that = (IndexInfoDto) o;
        // The primitive longs are compared directly; hashCode uses the same two fields, so equal
        // objects hash alike.
        return count == that.count && size == that.size;
    }

    @Override
    public int hashCode() {
        return Objects.hash(count, size);
    }

    @Override
    public String toString() {
        return "IndexInfoDto{" +
                "count=" + count +
                ", size=" + size +
                '}';
    }
}
