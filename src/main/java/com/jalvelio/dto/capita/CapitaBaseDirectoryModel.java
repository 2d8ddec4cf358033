/*
 * Immutable value for one discovered directory, holding an optional discovery time, a state and a
 * path. It is read from JSON through the annotated constructor or made with the nested Builder,
 * which can also start from an existing model. The Builder rejects a null path or state before
 * wrapping the discovery time in Optional. Equality uses only state and path, so the discovery
 * time never affects comparison.
 */
package com.jalvelio.dto.capita;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/**
 * Represents a base directory discovered from the SIMS system.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class CapitaBaseDirectoryModel {

  private final Optional<Instant> discovered;

  private final CapitaState state;

  private final String path;

  @JsonCreator
  public CapitaBaseDirectoryModel(@JsonProperty("discovered") final Optional<Instant> discovered,
                                  @JsonProperty(value = "state", required = true) final CapitaState state,
                                  @JsonProperty(value = "path", required = true) final String path) {
    this.discovered = discovered;
    this.state = state;
    this.path = path;
  }

  public Optional<Instant> getDiscovered() {
    return discovered;
  }

  public CapitaState getState() {
    return state;
  }

  public String getPath() {
    return path;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    CapitaBaseDirectoryModel that = (CapitaBaseDirectoryModel) o;
    // The discovery time is left out, so the same path in the same state compares equal regardless
    // of when it was found.
    return state == that.state &&
        Objects.equals(path, that.path);
  }

  @Override
  public int hashCode() {
    // The hash is computed from the same two fields as equals.
    return Objects.hash(state, path);
  }

  public static Builder builder() {
    return new Builder();
  }

  public static Builder builder(final CapitaBaseDirectoryModel model) {
    return new Builder(model);
  }

  /**
   * Builder for the {@link CapitaBaseDirectoryModel} class.
   */
  public static class Builder {

    private Instant discovered;
    private CapitaState state;
    private String path;

    private Builder() {

    }

    /**
     * The discovery time is unwrapped to null so that build can wrap it again with ofNullable.
     */
    private Builder(final CapitaBaseDirectoryModel model) {
      discovered = model.getDiscovered().orElse(null);
      state = model.getState();
      path = model.getPath();
    }

    public Builder discovered(final Instant discovered) {
      this.discovered = discovered;
      return this;
    }

    public Builder state(final CapitaState state) {
      this.state = state;
      return this;
    }

    public Builder path(final String path) {
      this.path = path;
      return this;
    }

    public CapitaBaseDirectoryModel build() {
      // Path is checked before state, so when both are missing the exception message names path.
      Preconditions.checkNotNull(path, "path required");
      Preconditions.checkNotNull(state, "state required");

      // An unset discovery time becomes Optional.empty() rather than null.
      return new CapitaBaseDirectoryModel(Optional.ofNullable(discovered), state, path);
    }
  }
}
