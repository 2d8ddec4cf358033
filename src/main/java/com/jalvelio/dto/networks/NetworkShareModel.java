/*
 * Describes a network share by id and name plus three flags: skipping files marked offline,
 * credentials enabled and legacy traversal. Jackson requires id and name in the input and fails
 * deserialization when either is absent. getName reports the name in lowercase, while equals,
 * hashCode and toString all use the name as stored.
 */
package com.jalvelio.dto.networks;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class NetworkShareModel {
  private final UUID id;
  private final boolean filesMarkedOfflineSkipped;
  private final boolean credentialsEnabled;
  private final String name;
  private final boolean useLegacyTraversal;

  @JsonCreator
  public NetworkShareModel(@JsonProperty(value = "id", required = true) UUID id,
                           @JsonProperty("filesMarkedOfflineSkipped") boolean filesMarkedOfflineSkipped,
                           @JsonProperty("credentialsEnabled") boolean credentialsEnabled,
                           @JsonProperty(value = "name", required = true) String name,
                           @JsonProperty("useLegacyTraversal") boolean useLegacyTraversal) {
    this.id = id;
    this.filesMarkedOfflineSkipped = filesMarkedOfflineSkipped;
    this.credentialsEnabled = credentialsEnabled;
    this.name = name;
    this.useLegacyTraversal = useLegacyTraversal;
  }

  public UUID getId() {
    return id;
  }

  public boolean isFilesMarkedOfflineSkipped() {
    return filesMarkedOfflineSkipped;
  }

  public boolean isCredentialsEnabled() {
    return credentialsEnabled;
  }

  public String getName() {
    // Lowercases with the default locale on every call; a null name would throw
    // NullPointerException here.
    return name.toLowerCase();
  }

  public boolean isUseLegacyTraversal() {
    return useLegacyTraversal;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    NetworkShareModel that = (NetworkShareModel) o;

    // Compares all five fields; names are compared case-sensitively, so shares named Data and data
    // are unequal even though getName returns data for both.
    if (filesMarkedOfflineSkipped != that.filesMarkedOfflineSkipped) return false;
    if (credentialsEnabled != that.credentialsEnabled) return false;
    if (id != null ? !id.equals(that.id) : that.id != null) return false;
    if (useLegacyTraversal != that.useLegacyTraversal) return false;
    return name != null ? name.equals(that.name) : that.name == null;
  }

  @Override
  public int hashCode() {
    // Standard 31-multiplier fold over the same five fields that equals checks, with booleans
    // counted as 1 or 0, so equal shares always hash equally.
    int result = id != null ? id.hashCode() : 0;
    result = 31 * result + (filesMarkedOfflineSkipped ? 1 : 0);
    result = 31 * result + (credentialsEnabled ? 1 : 0);
    result = 31 * result + (name != null ? name.hashCode() : 0);
    result = 31 * result + (useLegacyTraversal ? 1 : 0);
    return result;
  }

  @Override
  public String toString() {
    return "NetworkShareModel{" +
            "id=" + id +
            ", filesMarkedOfflineSkipped=" + filesMarkedOfflineSkipped +
            ", credentialsEnabled=" + credentialsEnabled +
            ", name='" + name + '\'' +
            ", useLegacyTraversal=" + useLegacyTraversal +
            '}';
  }
}
