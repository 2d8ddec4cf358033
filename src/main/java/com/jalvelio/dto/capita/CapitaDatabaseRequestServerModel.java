/*
 * Request-side server description that implements CapitaSqlServerModel, holding an id, a module, a
 * server name and an AuthenticationModel. It is read from JSON through the annotated constructor,
 * where "module" and "authentication" map to the fields. The Builder instead takes the
 * credentials, the encrypted credentials and a decryption-error flag as separate values, and
 * combines them into a single AuthenticationModel only in build. Null fields are left out when the
 * object is serialized.
 */
package com.jalvelio.dto.capita;

import com.jalvelio.dto.AuthenticationModel;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Represents a server discovered by the SIMS system.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CapitaDatabaseRequestServerModel implements CapitaSqlServerModel {

  private final UUID id;
  private final CapitaModule capitaModule;
  private final String server;

  private final AuthenticationModel authenticationModel;

  /**
   * Only id is marked required, so module, server and authentication may be missing from the JSON
   * and are stored as null.
   */
  @JsonCreator
  public CapitaDatabaseRequestServerModel(@JsonProperty(value = "id", required = true) final UUID id,
                                          @JsonProperty("module") final CapitaModule capitaModule,
                                          @JsonProperty("server") final String server,
                                          @JsonProperty(value = "authentication") final AuthenticationModel authenticationModel) {
    this.id = id;
    this.capitaModule = capitaModule;
    this.server = server;
    this.authenticationModel = authenticationModel;
  }

  @Override
  public UUID getId() {
    return id;
  }

  @Override
  public String getServer() {
    return server;
  }

  /**
   * The explicit property name keeps the serialized name "authentication", the same name the
   * constructor reads, instead of one derived from the getter name.
   */
  @JsonProperty("authentication")
  @Override
  public AuthenticationModel getAuthenticationModel() {
    return authenticationModel;
  }

  public CapitaModule getCapitaModule() {
    return capitaModule;
  }

  @Override
  public boolean equals(Object o) {
    // The instanceof test returns false for null and accepts subclasses. The id is not compared,
    // so two requests for the same module, server and authentication are equal even when their ids
    // differ.
    if (!(o instanceof CapitaDatabaseRequestServerModel)) return false;
    CapitaDatabaseRequestServerModel that = (CapitaDatabaseRequestServerModel) o;
    return Objects.equals(capitaModule, that.capitaModule) && Objects.equals(server, that.server) && Objects.equals(authenticationModel, that.authenticationModel);
  }

  @Override
  public int hashCode() {
    // The hash uses the same three fields as equals, and like equals it leaves out the id.
    return Objects.hash(capitaModule, server, authenticationModel);
  }

  /**
   * Creates a new builder for the {@link CapitaDatabaseRequestServerModel} class.
   *
   * @return new builder
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builder for the {@link CapitaDatabaseRequestServerModel} class.
   */
  public static class Builder {

    private UUID id;
    private CapitaModule capitaModule;
    private String server;
    private CredentialsModel credentials;
    private String credentialsEncrypted;
    /**
     * This flag stays false unless it is set, and that value is passed into the
     * AuthenticationModel.
     */
    private boolean decryptionError;

    private Builder() {

    }

    public Builder id(final UUID id) {
      this.id = id;
      return this;
    }

    public Builder module(final CapitaModule capitaModule) {
      this.capitaModule = capitaModule;
      return this;
    }

    public Builder server(final String server) {
      this.server = server;
      return this;
    }

    public Builder credentials(final CredentialsModel credentials) {
      this.credentials = credentials;
      return this;
    }

    public Builder credentialsEncrypted(final String credentialsEncrypted) {
      this.credentialsEncrypted = credentialsEncrypted;
      return this;
    }

    public Builder decryptionError(final boolean decryptionError) {
      this.decryptionError = decryptionError;
      return this;
    }

    public CapitaDatabaseRequestServerModel build() {

      // An AuthenticationModel is created on every build, even when no credentials were given,
      // with empty Optionals for the missing parts. A builder-made request therefore never has a
      // null authentication, which a JSON-made request can have.
      final AuthenticationModel authenticationModel = new AuthenticationModel(Optional.ofNullable(credentials),
          Optional.ofNullable(credentialsEncrypted),
          decryptionError);

      return new CapitaDatabaseRequestServerModel(id, capitaModule, server, authenticationModel);
    }
  }
}
