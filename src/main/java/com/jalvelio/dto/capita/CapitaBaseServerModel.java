/*
 * Immutable description of one base SQL server, holding an id, an optional discovery time, a
 * state, a server name, a dump path and the set of databases on it. The constructor copies the
 * database set, or substitutes an immutable empty set when it is null. The nested Builder, which
 * can start blank or from an existing model, passes its values straight to that constructor.
 * Equality ignores the server's own discovery time, and through CapitaBaseDatabaseModel equality
 * it also ignores the discovery times of its databases.
 */
package com.jalvelio.dto.capita;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Sets;

import java.time.Instant;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Represents a capita base server model.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class CapitaBaseServerModel {

  /**
   * Id given to a discovered server that neither the base nor the user model knows yet.
   */
  public static final UUID DEFAULT_DISCOVERED_ID = UUID.fromString("c94b32bc-de95-47aa-971c-ffe3f910b430");

  private final UUID id;
  private final Optional<Instant> discovered;
  private final CapitaState state;
  private final String server;
  private final String dumpPath;
  /**
   * The database set relies on CapitaBaseDatabaseModel hashing, so databases equal apart from
   * their discovery time occupy a single entry.
   */
  private final Set<CapitaBaseDatabaseModel> databases;

  @JsonCreator
  public CapitaBaseServerModel(@JsonProperty(value = "id", required = true) final UUID id,
                               @JsonProperty("discovered") final Optional<Instant> discovered,
                               @JsonProperty(value = "state", required = true) final CapitaState state,
                               @JsonProperty("server") final String server,
                               @JsonProperty("dumpPath") final String dumpPath,
                               @JsonProperty("databases") final Set<CapitaBaseDatabaseModel> databases) {
    this.id = id;
    this.discovered = discovered;
    this.state = state;
    this.server = server;
    this.dumpPath = dumpPath;
    // A non-null set is copied into a new HashSet, so the caller's set and the model stay
    // independent; null, for example when the JSON has no "databases" property, becomes the
    // immutable Collections.emptySet().
    this.databases = databases != null ? Sets.newHashSet(databases) : Collections.emptySet();
  }

  public UUID getId() {
    return id;
  }

  public Optional<Instant> getDiscovered() {
    return discovered;
  }

  public CapitaState getState() {
    return state;
  }

  public String getServer() {
    return server;
  }

  public String getDumpPath() {
    return dumpPath;
  }

  /**
   * This returns the model's own set, not a copy; it is immutable only when it came from a null
   * argument.
   */
  public Set<CapitaBaseDatabaseModel> getDatabases() {
    return databases;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    CapitaBaseServerModel that = (CapitaBaseServerModel) o;
    // Example: two servers with the same id, state, server, dump path and databases, but different
    // discovery instants on the server or on any database, compare equal.
    return Objects.equals(id, that.id) &&
        state == that.state &&
        Objects.equals(server, that.server) &&
        Objects.equals(dumpPath, that.dumpPath) &&
        Objects.equals(databases, that.databases);
  }

  @Override
  public int hashCode() {
    // The hash covers the whole database set, so computing it costs time in proportion to the
    // number of databases.
    return Objects.hash(id, state, server, dumpPath, databases);
  }

  @Override
  public String toString() {
    return "CapitaBaseServerModel{" +
        "id=" + id +
        ", discovered=" + discovered +
        ", state=" + state +
        ", server='" + server + '\'' +
        ", dumpPath='" + dumpPath + '\'' +
        ", databases=" + databases +
        '}';
  }

  public static Builder builder() {
    return new Builder();
  }

  public static Builder builder(final CapitaBaseServerModel model) {
    return new Builder(model);
  }

  /**
   * Builder for the {@link CapitaBaseServerModel} class.
   */
  public static class Builder {

    private UUID id;
    private Instant discoveredDate;
    private CapitaState state;
    private String server;
    private String dumpPath;
    private Set<CapitaBaseDatabaseModel> databases;

    private Builder() {

    }

    private Builder(final CapitaBaseServerModel model) {
      this.id = model.getId();
      this.discoveredDate = model.getDiscovered().orElse(null);
      this.state = model.getState();
      this.server = model.getServer();
      this.dumpPath = model.getDumpPath();
      // The set is shared by reference here, but build hands it to the constructor, which copies
      // it again.
      this.databases = model.getDatabases();
    }

    public Builder id(final UUID id) {
      this.id = id;
      return this;
    }

    public Builder discoveredDate(final Instant discoveredDate) {
      this.discoveredDate = discoveredDate;
      return this;
    }

    public Builder state(final CapitaState state) {
      this.state = state;
      return this;
    }

    public Builder server(final String server) {
      this.server = server;
      return this;
    }

    public Builder dumpPath(final String dumpPath) {
      this.dumpPath = dumpPath;
      return this;
    }

    public Builder databases(final Set<CapitaBaseDatabaseModel> databases) {
      // The argument is copied so that later changes to the caller's set do not change what build
      // uses.
      this.databases = Sets.newHashSet(databases);
      return this;
    }

    /**
     * No field is checked, so a builder-made server can have a null id, state, server or dump
     * path. An unset database set becomes empty in the constructor, and an unset discovery time
     * becomes Optional.empty().
     */
    public CapitaBaseServerModel build() {
      return new CapitaBaseServerModel(id,
          Optional.ofNullable(discoveredDate),
          state,
          server,
          dumpPath,
          databases);
    }
  }
}
