/*
 * Immutable, JSON-mapped value for one discovered database. It holds an id, an optional discovery
 * time, a state, an optional SQL status and a name. Instances come either from JSON through the
 * annotated constructor or from the nested Builder. The Builder keeps nullable fields and wraps
 * the discovery time and status in Optional when it builds; builder(model) starts from an existing
 * instance so that single fields can be replaced. Equality and hashing leave out the discovery
 * time, so records that differ only in when they were discovered are equal and collapse into one
 * entry in a hash set.
 */
package com.jalvelio.dto.capita;

import com.jalvelio.dto.SqlDatabaseStatus;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Represents a base database discovered from the SIMS system.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class CapitaBaseDatabaseModel {

  /**
   * Id given to a discovered database that neither the base nor the user server model lists yet;
   * comparing against it relies on UUID value equality, not identity.
   */
  public static final UUID DEFAULT_DISCOVERED_ID = UUID.fromString("7020bea3-6345-48e9-b92c-05971aae0452");

  private final UUID id;
  private final Optional<Instant> discovered;
  private final CapitaState state;
  private final Optional<SqlDatabaseStatus> status;

  private final String name;

  /**
   * The annotations mark id, state and name as required JSON properties, while discovered and
   * status may be absent; the constructor itself does no null checks, so a direct caller can store
   * null in any field.
   */
  @JsonCreator
  public CapitaBaseDatabaseModel(@JsonProperty(value = "id", required = true) final UUID id,
                                 @JsonProperty("discovered") final Optional<Instant> discovered,
                                 @JsonProperty(value = "state", required = true) final CapitaState state,
                                 @JsonProperty("status") final Optional<SqlDatabaseStatus> status,
                                 @JsonProperty(value = "name", required = true) final String name) {
    this.id = id;
    this.discovered = discovered;
    this.status = status;
    this.state = state;
    this.name = name;
  }

  public UUID getId() {
    return id;
  }

  public Optional<Instant> getDiscovered() {
    return discovered;
  }

  public Optional<SqlDatabaseStatus> getStatus() {
    return status;
  }

  public CapitaState getState() {
    return state;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    CapitaBaseDatabaseModel that = (CapitaBaseDatabaseModel) o;
    // The discovery time is deliberately not compared, so two records that match in id, state,
    // status and name are equal whatever instants they carry.
    return Objects.equals(id, that.id) &&
        state == that.state &&
        Objects.equals(status, that.status) &&
        Objects.equals(name, that.name);

  }

  @Override
  public int hashCode() {
    // The hash uses exactly the fields that equals compares, which keeps the two consistent for
    // hash sets and maps.
    return Objects.hash(id, state, status, name);
  }

  @Override
  public String toString() {
    return "CapitaBaseDatabaseModel{" +
        "id=" + id +
        ", discovered=" + discovered +
        ", state=" + state +
        ", status=" + status +
        ", name='" + name + '\'' +
        '}';
  }

  public static Builder builder() {
    return new Builder();
  }

  public static Builder builder(final CapitaBaseDatabaseModel model) {
    return new Builder(model);
  }

  /**
   * Builder for The {@link CapitaBaseDatabaseModel} class.
   */
  public static class Builder {

    private UUID id;
    private Instant discoveredDate;
    private CapitaState state;
    private SqlDatabaseStatus status;
    private String name;

    private Builder() {

    }

    /**
     * The copy constructor unwraps both Optionals to null, and build wraps them again with
     * ofNullable, so an empty discovery time or status stays empty through a copy-and-rebuild
     * round trip.
     */
    private Builder(final CapitaBaseDatabaseModel model) {
      this.id = model.getId();
      this.discoveredDate = model.getDiscovered().orElse(null);
      this.state = model.getState();
      this.status = model.getStatus().orElse(null);
      this.name = model.getName();
    }

    public Builder id(final UUID id) {
      this.id = id;
      return this;
    }

    public Builder discoveredDate(final Instant discoveredDate) {
      this.discoveredDate = discoveredDate;
      return this;
    }

    public Builder status(final SqlDatabaseStatus status) {
      this.status = status;
      return this;
    }

    public Builder state(final CapitaState state) {
      this.state = state;
      return this;
    }

    public Builder name(final String name) {
      this.name = name;
      return this;
    }

    public CapitaBaseDatabaseModel build() {
      // Only name is checked here, so a builder-made model can still have a null id or state,
      // unlike one read from JSON with the required properties.
      Preconditions.checkNotNull(name, "name required");

      // Builder fields that were never set become empty Optionals, so the model's discovered and
      // status getters return an Optional rather than null.
      return new CapitaBaseDatabaseModel(id, Optional.ofNullable(discoveredDate), state, Optional.ofNullable(status), name);
    }
  }
}
