/*
 * Carries a network share's transfer settings: the volume name, the offline-skip,
 * credentials-enabled and legacy-traversal flags, and optional credentials. getVolume lowercases
 * the stored volume, while equals, hashCode and toString work on the volume exactly as stored.
 */
package com.jalvelio.dto.networks;

import com.jalvelio.dto.credentials.CredentialsModel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Optional;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class NetworkShareTransferModel {
  private final String volume;
  private final boolean filesMarkedOfflineSkipped;
  private final boolean credentialsEnabled;
  private final Optional<CredentialsModel> credentials;
  private final boolean useLegacyTraversal;

  @JsonCreator
  public NetworkShareTransferModel(@JsonProperty("volume") String volume,
                                   @JsonProperty("filesMarkedOfflineSkipped") boolean filesMarkedOfflineSkipped,
                                   @JsonProperty("credentialsEnabled") boolean credentialsEnabled,
                                   @JsonProperty("credentials") Optional<CredentialsModel> credentials,
                                   @JsonProperty("useLegacyTraversal") boolean useLegacyTraversal) {
    this.volume = volume;
    this.filesMarkedOfflineSkipped = filesMarkedOfflineSkipped;
    this.credentialsEnabled = credentialsEnabled;
    this.credentials = credentials;
    this.useLegacyTraversal = useLegacyTraversal;
  }

  public String getVolume() {
    // Uses the default locale; a null volume throws NullPointerException here because the
    // constructor accepts it unchecked.
    return volume.toLowerCase();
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
    // instanceof lets subclass instances compare equal to this type.
    if (!(o instanceof NetworkShareTransferModel)) return false;
    NetworkShareTransferModel that = (NetworkShareTransferModel) o;
    // Compares the volume case-sensitively along with credentials and the offline-skip and
    // legacy-traversal flags, so volumes VOL1 and vol1 give unequal objects although getVolume
    // returns vol1 for each.
    return filesMarkedOfflineSkipped == that.filesMarkedOfflineSkipped &&
            Objects.equals(volume, that.volume) &&
            Objects.equals(credentials, that.credentials) &&
            useLegacyTraversal == that.useLegacyTraversal;
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, so equal objects share a hash.
    return Objects.hash(volume, filesMarkedOfflineSkipped, credentials, useLegacyTraversal);
  }

  @Override
  public String toString() {
    // Prints the stored volume rather than its lowercase form, and shows credentials as the
    // Optional's own toString renders it.
    return "NetworkShareTransferModel{" +
            "volume='" + volume + '\'' +
            ", filesMarkedOfflineSkipped=" + filesMarkedOfflineSkipped +
            ", credentialsEnabled=" + credentialsEnabled +
            ", credentials=" + credentials +
            ", useLegacyTraversal=" + useLegacyTraversal +
            '}';
  }
}
