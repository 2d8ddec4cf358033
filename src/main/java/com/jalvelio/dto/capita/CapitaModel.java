/*
 * Top-level discovery document. It holds a format version, a licence flag, an optional path, and
 * base and user module maps keyed by CapitaModule. The constructor turns a null path into an empty
 * Optional and null maps into immutable empty maps, and it copies maps that are not null. The
 * Builder starts with version 1 unless it copies a model, and it passes its maps through to the
 * constructor, which makes the copies.
 */
package com.jalvelio.dto.capita;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Represents the {@link CapitaModel} discovery output model.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class CapitaModel {

  /**
   * Include.ALWAYS overrides the class-level NON_EMPTY setting, so the version is written even
   * when its value is 0.
   */
  @JsonInclude(JsonInclude.Include.ALWAYS)
  private final int version;
  private final boolean licenced;
  private final Optional<String> path;
  private final Map<CapitaModule, CapitaBaseModuleModel> base;
  private final Map<CapitaModule, CapitaUserModuleModel> user;

  @JsonCreator
  public CapitaModel(@JsonProperty(value = "version", required = true) final int version,
                     @JsonProperty("licenced") final boolean licenced,
                     @JsonProperty("path") final String path,
                     @JsonProperty("base") final Map<CapitaModule, CapitaBaseModuleModel> base,
                     @JsonProperty("user") final Map<CapitaModule, CapitaUserModuleModel> user) {
    this.version = version;
    this.licenced = licenced;
    // A null path becomes Optional.empty() and any other path is wrapped, which gives the same
    // result as Optional.ofNullable.
    this.path = path != null ? Optional.of(path) : Optional.empty();
    // A non-null map is copied, so the model does not share the caller's map. A null map, for
    // example when the JSON has no "base" property, becomes the immutable Collections.emptyMap();
    // the user map follows the same rule.
    this.base = base != null ? Maps.newHashMap(base) : Collections.emptyMap();
    this.user = user != null ? Maps.newHashMap(user) : Collections.emptyMap();
  }

  public int getVersion() {
    return version;
  }

  /**
   * Include.ALWAYS on this getter keeps a false licence flag in the output, where the class-level
   * NON_EMPTY setting could otherwise leave it out.
   */
  @JsonInclude(JsonInclude.Include.ALWAYS)
  public boolean isLicenced() {
    return licenced;
  }

  public Optional<String> getPath() {
    return path;
  }

  public Map<CapitaModule, CapitaBaseModuleModel> getBase() {
    return base;
  }

  public Map<CapitaModule, CapitaUserModuleModel> getUser() {
    return user;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    CapitaModel that = (CapitaModel) o;
    return version == that.version &&
        licenced == that.licenced &&
        Objects.equals(path, that.path) &&
        Objects.equals(base, that.base) &&
        Objects.equals(user, that.user);
  }

  @Override
  public int hashCode() {
    return Objects.hash(version, licenced, path, base, user);
  }

  @Override
  public String toString() {
    return "CapitaModel{" +
        "version=" + version +
        ", licenced=" + licenced +
        ", path=" + path +
        ", base=" + base +
        ", user=" + user +
        '}';
  }

  public static Builder builder() {
    return new Builder();
  }

  public static Builder builder(final CapitaModel model) {
    return new Builder(model);
  }

  /**
   * Builder for The {@link CapitaModel} class.
   */
  public static class Builder {

    /**
     * Builder-made models get version 1 unless version() is called, while JSON input must supply a
     * version.
     */
    private int version = 1;
    private boolean licenced;
    private String path;
    private Map<CapitaModule, CapitaBaseModuleModel> base;
    private Map<CapitaModule, CapitaUserModuleModel> user;

    private Builder() {

    }

    /**
     * The maps are taken by reference, but build passes them to the constructor, which copies
     * them.
     */
    private Builder(final CapitaModel model) {
      this.version = model.getVersion();
      this.licenced = model.isLicenced();
      this.path = model.getPath().orElse(null);
      this.base = model.getBase();
      this.user = model.getUser();
    }

    public Builder version(final int version) {
      this.version = version;
      return this;
    }

    /**
     * The setter is spelled licensed, but it writes the licenced field that is read by isLicenced.
     */
    public Builder licensed(final boolean licensed) {
      this.licenced = licensed;
      return this;
    }

    public Builder path(final String path) {
      this.path = path;
      return this;
    }

    public Builder base(final Map<CapitaModule, CapitaBaseModuleModel> base) {
      this.base = base;
      return this;
    }

    public Builder user(final Map<CapitaModule, CapitaUserModuleModel> user) {
      this.user = user;
      return this;
    }

    public CapitaModel build() {
      // Nothing is checked here, and any fields left null are normalised by the constructor.
      return new CapitaModel(version, licenced, path, base, user);
    }
  }
}
