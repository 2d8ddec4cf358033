/*
 * Immutable SQL server model holding a name, its instances and an optional server-level error.
 * Every constructor chains down to the Jackson creator, which replaces a null name with an empty
 * string and a null instance list with a new empty list. The error is stored as a nullable enum
 * and exposed as an Optional.
 */
package com.jalvelio.dto.sql;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class SqlServer {

    public enum Error {
        OFFLINE("offline");

        private final String key;

        Error(String key) {
            this.key = key;
        }

        @JsonValue
        public String value() {
            return key;
        }
    }

    /**
     * Enum values can be compared with ==, which also treats two null errors as equal. Being
     * final, this equality cannot be changed by a subclass.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SqlServer sqlServer)) return false;

        return Objects.equals(name, sqlServer.name)
                && error == sqlServer.error
                && Objects.equals(instances, sqlServer.instances);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(name, error, instances);
    }

    private final String name;
    private final List<SqlInstance> instances;
    /**
     * Null means no error, and getError turns it into an Optional.
     */
    private final Error error;

    /**
     * The no-argument constructor passes nulls down the chain, producing an empty name, an empty
     * list and no error.
     */
    public SqlServer() {
        this(null, null);
    }

    public SqlServer(String name) {
        this(name, null);
    }

    public SqlServer(String name, List<SqlInstance> instances) {
        this(name, instances, null);
    }

    @JsonCreator
    public SqlServer(@JsonProperty(value = "name", required = true) String name,
                     @JsonProperty(value = "instances", required = true) List<SqlInstance> instances,
                     @JsonProperty("error") Error error) {
        // Normalizing here guarantees getName and getInstances never return null, however the
        // object was built.
        this.name = name == null ? "" : name;
        this.instances = instances == null ? Lists.newArrayList() : instances;
        this.error = error;
    }

    public Optional<Error> getError() {
        return Optional.ofNullable(error);
    }

    public String getName() {
        return name;
    }

    public List<SqlInstance> getInstances() {
        return instances;
    }
}
