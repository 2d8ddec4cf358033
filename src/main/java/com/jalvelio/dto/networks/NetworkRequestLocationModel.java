/*
 * Carries one network location from a request: the location string, whether files marked offline
 * are skipped, whether credentials are enabled, optional credentials and whether legacy traversal
 * is used. Every field is set once by the JSON creator and never reassigned, so instances can act
 * as value objects in hashed collections.
 */
package com.jalvelio.dto.networks;

import com.jalvelio.dto.credentials.CredentialsModel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Optional;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class NetworkRequestLocationModel {
  private final String location;
  private final boolean filesMarkedOfflineSkipped;
  private final boolean credentialsEnabled;
  /**
   * Stored exactly as passed in; unlike the list defaults in sibling models, the constructor does
   * no null substitution for this Optional.
   */
  private final Optional<CredentialsModel> credentials;
  private final boolean useLegacyTraversal;

  @JsonCreator
  public NetworkRequestLocationModel(@JsonProperty("location") String location,
                                     @JsonProperty("filesMarkedOfflineSkipped") boolean filesMarkedOfflineSkipped,
                                     @JsonProperty("credentialsEnabled") boolean credentialsEnabled,
                                     @JsonProperty("credentials") Optional<CredentialsModel> credentials,
                                     @JsonProperty("useLegacyTraversal") boolean useLegacyTraversal) {
    this.location = location;
    this.filesMarkedOfflineSkipped = filesMarkedOfflineSkipped;
    this.credentialsEnabled = credentialsEnabled;
    this.credentials = credentials;
    this.useLegacyTraversal = useLegacyTraversal;
  }

  public String getLocation() {
    return location;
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
    // Using instanceof rather than a getClass check lets a subclass instance compare equal to this
    // one.
    if (!(o instanceof NetworkRequestLocationModel)) return false;
    final NetworkRequestLocationModel that = (NetworkRequestLocationModel) o;
    // Compares location, credentials and the offline-skip and legacy-traversal flags; hashCode
    // folds the same four values, so equal objects always hash equally.
    return filesMarkedOfflineSkipped == that.filesMarkedOfflineSkipped &&
            useLegacyTraversal == that.useLegacyTraversal &&
            Objects.equals(location, that.location) &&
            Objects.equals(credentials, that.credentials);
  }

  @Override
  public int hashCode() {
    return Objects.hash(location, filesMarkedOfflineSkipped, credentials, useLegacyTraversal);
  }
}
