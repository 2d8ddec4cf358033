/*
 * Immutable JSON value for one directory entry: a required selected flag and an optional path,
 * created by Jackson through the annotated constructor and compared by value over both fields.
 */
package com.jalvelio.dto.capita;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Optional;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class CapitaUserDirectoryModel {
    /**
     * ALWAYS overrides the class-level NON_EMPTY rule, so the flag is written whether it is true
     * or false.
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    private final boolean selected;

    private final Optional<String> path;

    @JsonCreator
    public CapitaUserDirectoryModel(@JsonProperty(value = "selected", required = true) boolean selected,
                                    @JsonProperty("path") Optional<String> path) {
        this.selected = selected;
        this.path = path;
    }

    public boolean isSelected() {
        return selected;
    }

    public Optional<String> getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CapitaUserDirectoryModel that = (CapitaUserDirectoryModel) o;
        return selected == that.selected &&
                Objects.equals(path, that.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(selected, path);
    }
}
