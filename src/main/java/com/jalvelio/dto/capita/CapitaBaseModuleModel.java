/*
 * Immutable description of one module's base installation. It holds an optional discovery time, a
 * state, an optional tool path, a set of base server models and a map of base directories keyed by
 * CapitaDirectoryId. The constructor copies the incoming set and map and replaces null with empty
 * collections, so both getters return non-null collections. The Builder can start blank, from a
 * model, or from an Optional model that picks between those two. Equality ignores the discovery
 * time but compares the whole server set and directory map, and so depends on the equals methods
 * of those element types.
 */
package com.jalvelio.dto.capita;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.time.Instant;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Represents a base module discovered from the SIMS system.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class CapitaBaseModuleModel {

  private final Optional<Instant> discovered;

  private final CapitaState state;

  private final Optional<String> toolPath;

  private final Set<CapitaBaseServerModel> servers;
  private final Map<CapitaDirectoryId, CapitaBaseDirectoryModel> directories;

  @JsonCreator
  public CapitaBaseModuleModel(@JsonProperty("discovered") final Optional<Instant> discovered,
                               @JsonProperty(value = "state", required = true) final CapitaState state,
                               @JsonProperty("toolPath") final Optional<String> toolPath,
                               @JsonProperty("servers") final Set<CapitaBaseServerModel> servers,
                               @JsonProperty("directories") final Map<CapitaDirectoryId, CapitaBaseDirectoryModel> directories) {
    this.discovered = discovered;
    this.state = state;
    this.toolPath = toolPath;
    // A non-null set is copied into a new HashSet, so later changes to the caller's set do not
    // reach this model. A null set, for example when the JSON has no "servers" property, becomes
    // the immutable Collections.emptySet().
    this.servers = servers != null ? Sets.newHashSet(servers) : Collections.emptySet();
    // The directory map follows the same rule as servers: a copy into a new HashMap, or the
    // immutable empty map when the argument is null.
    this.directories = directories != null ? Maps.newHashMap(directories) : Collections.emptyMap();
  }

  public Optional<Instant> getDiscovered() {
    return discovered;
  }

  public CapitaState getState() {
    return state;
  }

  /**
   * This returns the model's own map, not a copy, so a caller who changes it changes the model;
   * when the map came from a null argument it is immutable and a change throws
   * UnsupportedOperationException.
   */
  public Map<CapitaDirectoryId, CapitaBaseDirectoryModel> getDirectories() {
    return directories;
  }

  public Optional<String> getToolPath() {
    return toolPath;
  }

  public Set<CapitaBaseServerModel> getServers() {
    return servers;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    CapitaBaseModuleModel that = (CapitaBaseModuleModel) o;
    // Discovery time is excluded. Servers and directories are compared as whole collections, so
    // the result depends on CapitaBaseServerModel and CapitaBaseDirectoryModel equality, which
    // ignore discovery times as well.
    return state == that.state &&
        Objects.equals(toolPath, that.toolPath) &&
        Objects.equals(servers, that.servers) &&
        Objects.equals(directories, that.directories);
  }

  @Override
  public int hashCode() {
    return Objects.hash(state, toolPath, servers, directories);
  }

  @Override
  public String toString() {
    return "CapitaBaseModuleModel{" +
        "discovered=" + discovered +
        ", state=" + state +
        ", toolPath=" + toolPath +
        ", servers=" + servers +
        ", directories=" + directories +
        '}';
  }

  public static Builder builder() {
    return new Builder();
  }

  public static Builder builder(final CapitaBaseModuleModel model) {
    return new Builder(model);
  }

  /**
   * If the Optional holds a model, the builder starts from that model; if it is empty, the builder
   * starts blank. An update can therefore use the same code whether or not a previous model
   * exists.
   */
  public static Builder builder(final Optional<CapitaBaseModuleModel> model) {
    return model.isPresent() ?
        builder(model.get()) :
        builder();
  }

  /**
   * Builder for The {@link CapitaBaseModuleModel} class.
   */
  public static class Builder {

    private Instant discoveredDate;
    private CapitaState state;
    private String toolPath;
    private Set<CapitaBaseServerModel> servers;
    private Map<CapitaDirectoryId, CapitaBaseDirectoryModel> directories;

    private Builder() {

    }

    /**
     * Servers and directories are taken by reference here, but build passes them to the
     * constructor, which copies them, so the rebuilt model does not share collections with the
     * source.
     */
    private Builder(final CapitaBaseModuleModel model) {
      discoveredDate = model.getDiscovered().orElse(null);
      state = model.getState();
      toolPath = model.getToolPath().orElse(null);
      servers = model.getServers();
      directories = model.getDirectories();
    }

    public Builder discoveredDate(final Instant discoveredDate) {
      this.discoveredDate = discoveredDate;
      return this;
    }

    public Builder state(final CapitaState state) {
      this.state = state;
      return this;
    }

    public Builder toolPath(final String toolPath) {
      this.toolPath = toolPath;
      return this;
    }

    /**
     * The argument is copied so that later changes to the caller's set do not alter what build
     * uses.
     */
    public Builder servers(final Set<CapitaBaseServerModel> servers) {
      this.servers = Sets.newHashSet(servers);
      return this;
    }

    public Builder directories(final Map<CapitaDirectoryId, CapitaBaseDirectoryModel> directories) {
      this.directories = Maps.newHashMap(directories);
      return this;
    }

    public CapitaBaseModuleModel build() {
      // Only state is required. Servers and directories that were never set reach the constructor
      // as null and become empty collections there.
      Preconditions.checkNotNull(state, "state required");

      return new CapitaBaseModuleModel(Optional.ofNullable(discoveredDate),
          state,
          Optional.ofNullable(toolPath),
          servers,
          directories);
    }
  }
}
