package com.jalvelio.dto.systemstate;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * One system state writer: its selection path, its name, its components and an error if the
 * writer could not be read. An absent error is left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class WriterTransferModel {

    public enum Error {
        /**
         * Jackson reads the constant back by this key, so changing it breaks reading JSON written
         * before.
         */
        OFFLINE("offline");

        private final String key;

        Error(String key) {
            this.key = key;
        }

        /**
         * The lower-case key, not the enum constant name, is what appears in JSON.
         */
        @JsonValue
        public String value() {
            return key;
        }
    }

    private final String[] path;
    private final String name;
    private final List<ComponentTransferModel> components;
    private final Optional<Error> error;

    /**
     * path and name are required in JSON; a missing component list or error reads back empty.
     */
    @JsonCreator
    public WriterTransferModel(
            @JsonProperty(value = "path", required = true) String[] path,
            @JsonProperty(value = "name", required = true) String name,
            @JsonProperty("components") List<ComponentTransferModel> components,
            @JsonProperty("error") Optional<Error> error) {
        // Cloned so the caller's array cannot change this writer; a null path throws
        // NullPointerException here.
        this.path = path.clone();
        this.name = name;
        // ImmutableList.copyOf takes a snapshot and throws on a null element; either branch yields
        // a list callers cannot modify.
        this.components = components == null ? Collections.emptyList() : ImmutableList.copyOf(components);
        // Null becomes empty so equals and hashCode need no null check.
        this.error = error == null ? Optional.empty() : error;
    }

    public String[] getPath() {
        return path.clone();
    }

    public String getName() {
        return name;
    }

    public List<ComponentTransferModel> getComponents() {
        return components;
    }

    public Optional<Error> getError() {
        return error;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WriterTransferModel that = (WriterTransferModel) o;
        // List equality follows order: the same components in another order make two writers
        // unequal.
        return Arrays.equals(path, that.path) && Objects.equals(name, that.name)
                && components.equals(that.components) && error.equals(that.error);
    }

    @Override
    public int hashCode() {
        // path is hashed with Arrays.hashCode, as Objects.hash would use the array's identity.
        return 31 * Objects.hash(name, components, error) + Arrays.hashCode(path);
    }

    @Override
    public String toString() {
        return "WriterTransferModel{path=" + Arrays.toString(path) + ", name='" + name + '\''
                + ", components=" + components + ", error=" + error + '}';
    }
}
