/*
 * Holds one share's id, name, three flags and optional credentials, built by Jackson through the
 * annotated constructor. The flags are primitives, so JSON that omits one of them reads as false.
 * A null credentials argument becomes Optional.empty(), so getCredentials never returns null.
 * equals and hashCode cover all six fields, and toString prints only whether credentials are
 * present.
 */
package com.jalvelio.dto.networks;

import com.jalvelio.dto.credentials.CredentialsModel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * One share as listed to the UI: the stored share flags plus the credentials kept for it, if any.
 * The credentials are masked by toString.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class NetworkRequestShareModel {
  private final UUID id;
  private final String name;
  private final boolean filesMarkedOfflineSkipped;
  private final boolean credentialsEnabled;
  private final Optional<CredentialsModel> credentials;
  private final boolean useLegacyTraversal;

  @JsonCreator
  public NetworkRequestShareModel(@JsonProperty(value = "id", required = true) UUID id,
                                  @JsonProperty(value = "name", required = true) String name,
                                  @JsonProperty("filesMarkedOfflineSkipped") boolean filesMarkedOfflineSkipped,
                                  @JsonProperty("credentialsEnabled") boolean credentialsEnabled,
                                  @JsonProperty("credentials") Optional<CredentialsModel> credentials,
                                  @JsonProperty("useLegacyTraversal") boolean useLegacyTraversal) {
    this.id = id;
    this.name = name;
    this.filesMarkedOfflineSkipped = filesMarkedOfflineSkipped;
    // credentialsEnabled and credentials are stored independently, and nothing here ties them
    // together. A share can have credentialsEnabled false and still carry credentials, or have it
    // true with none.
    this.credentialsEnabled = credentialsEnabled;
    // This lets callers use isPresent without a null check. toString also relies on it when it
    // calls credentials.isPresent().
    this.credentials = credentials != null ? credentials : Optional.empty();
    this.useLegacyTraversal = useLegacyTraversal;
  }

  public UUID getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public boolean isFilesMarkedOfflineSkipped() {
    return filesMarkedOfflineSkipped;
  }

  public boolean isCredentialsEnabled() {
    return credentialsEnabled;
  }

  public Optional<CredentialsModel> getCredentials() {
    return credentials;
  }

  public boolean isUseLegacyTraversal() {
    return useLegacyTraversal;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    NetworkRequestShareModel that = (NetworkRequestShareModel) o;
    // The primitives are compared first. The credentials go through Optional.equals, so two
    // empties are equal, an empty and a present one are not, and two present ones compare their
    // CredentialsModel values with that type's equals.
    return filesMarkedOfflineSkipped == that.filesMarkedOfflineSkipped
            && credentialsEnabled == that.credentialsEnabled
            && useLegacyTraversal == that.useLegacyTraversal
            && Objects.equals(id, that.id)
            && Objects.equals(name, that.name)
            && Objects.equals(credentials, that.credentials);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, name, filesMarkedOfflineSkipped, credentialsEnabled, credentials, useLegacyTraversal);
  }

  @Override
  public String toString() {
    // Only the presence of credentials is printed: a present value prints "credentials=****" and
    // an empty one prints "credentials=none".
    return "NetworkRequestShareModel{" +
            "id=" + id +
            ", name='" + name + '\'' +
            ", filesMarkedOfflineSkipped=" + filesMarkedOfflineSkipped +
            ", credentialsEnabled=" + credentialsEnabled +
            ", credentials=" + (credentials.isPresent() ? "****" : "none") +
            ", useLegacyTraversal=" + useLegacyTraversal +
            '}';
  }
}
