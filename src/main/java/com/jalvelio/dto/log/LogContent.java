/*
 * An immutable value that Jackson builds through the annotated constructor. The constructor
 * rejects a null type, a null name and a negative size before any field is stored, so every
 * instance the getters see has a non-null type and name and a size of zero or more. Equality and
 * hashing use all three fields.
 */
package com.jalvelio.dto.log;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * One readable file of a log: the full log or its summary, with its file name and size in bytes.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class LogContent {

    private final LogContentType type;
    private final String name;
    private final long size;

    @JsonCreator
    public LogContent(
            @JsonProperty(value = "type", required = true) LogContentType type,
            @JsonProperty(value = "name", required = true) String name,
            @JsonProperty("size") long size
    ) {
        this.type = Preconditions.checkNotNull(type);
        this.name = Preconditions.checkNotNull(name);
        // "size" is not required, so JSON without it gives the primitive its default of 0, which
        // passes this check; a size of -1 throws IllegalArgumentException with the message
        // "negative size: -1".
        Preconditions.checkArgument(size >= 0, "negative size: %s", size);
        this.size = size;
    }

    public LogContentType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LogContent that = (LogContent) o;
        return size == that.size && type == that.type && name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name, size);
    }

    @Override
    public String toString() {
        return "LogContent{type=" + type + ", name='" + name + "', size=" + size + '}';
    }
}
