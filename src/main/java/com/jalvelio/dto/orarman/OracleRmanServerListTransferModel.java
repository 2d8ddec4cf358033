/*
 * Carries the discovered and the configured server lists in one JSON message, where each server
 * holds Database entries defined here. Either list defaults to empty when missing, and empty lists
 * are left out when written. Database is the nested value type for one database's connection
 * settings: it has no name, password, error or tablespaces. OracleRmanServer refers to it for its
 * database list.
 */
package com.jalvelio.dto.orarman;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

/**
 * NON_EMPTY omits an empty list, so a model with no discovered servers writes only
 * configuredServers.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class OracleRmanServerListTransferModel {
  private final List<OracleRmanServer> discoveredServers;
  private final List<OracleRmanServer> configuredServers;

  @JsonCreator
  public OracleRmanServerListTransferModel(
      @JsonProperty("discoveredServers") List<OracleRmanServer> discoveredServers,
      @JsonProperty("configuredServers") List<OracleRmanServer> configuredServers
  ) {
    // Null lists become immutable empty lists, so neither getter returns null; a non-null list is
    // stored as the same instance.
    this.discoveredServers = (discoveredServers == null) ? Collections.emptyList() : discoveredServers;
    this.configuredServers = (configuredServers == null) ? Collections.emptyList() : configuredServers;
  }

  public List<OracleRmanServer> getDiscoveredServers() {
    return this.discoveredServers;
  }

  public List<OracleRmanServer> getConfiguredServers() {
    return this.configuredServers;
  }

  /**
   * instanceof lets subclass instances compare equal; both lists must match element by element and
   * in order.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof OracleRmanServerListTransferModel)) return false;

    OracleRmanServerListTransferModel that = (OracleRmanServerListTransferModel) o;

    return Objects.equals(this.discoveredServers, that.discoveredServers)
        && Objects.equals(this.configuredServers, that.configuredServers);
  }

  /**
   * Hashes the same two lists that equals compares.
   */
  @Override
  public int hashCode() {
    return Objects.hash(this.discoveredServers, this.configuredServers);
  }

  /**
   * All six fields are set once and never changed; any of them may be null, because the
   * constructor checks nothing.
   */
  public static class Database {
    private final String username;
    private final OracleRmanConnectionType connectionType;
    /**
     * Read as a SID or as a service name depending on connectionType.
     */
    private final String connectionName;
    private final String oracleHome;
    private final String outputPath;
    private final OptionalInt port;

    @JsonCreator
    public Database(@JsonProperty("username") String username,
                    @JsonProperty("connectionType") OracleRmanConnectionType connectionType,
                    @JsonProperty("connectionName") String connectionName,
                    @JsonProperty("oracleHome") String oracleHome,
                    @JsonProperty("outputPath") String outputPath,
                    @JsonProperty("port") OptionalInt port) {
      this.username = username;
      this.connectionType = connectionType;
      this.connectionName = connectionName;
      this.oracleHome = oracleHome;
      this.outputPath = outputPath;
      this.port = port;
    }

    public String getUsername() {
      return username;
    }

    public OracleRmanConnectionType getConnectionType() {
      return connectionType;
    }

    public String getConnectionName() {
      return connectionName;
    }

    public String getOracleHome() {
      return oracleHome;
    }

    public String getOutputPath() {
      return outputPath;
    }

    public OptionalInt getPort() {
      return port;
    }

    /**
     * Every field takes part, so two entries that differ only in port are unequal; hashCode below
     * uses the same six fields.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof Database)) return false;

      Database database = (Database) o;

      return Objects.equals(this.username, database.username)
          && Objects.equals(this.connectionType, database.connectionType)
          && Objects.equals(this.connectionName, database.connectionName)
          && Objects.equals(this.oracleHome, database.oracleHome)
          && Objects.equals(this.outputPath, database.outputPath)
          && Objects.equals(this.port, database.port);
    }

    @Override
    public int hashCode() {
      return Objects.hash(this.username, this.connectionType, this.connectionName, this.oracleHome,
          this.outputPath, this.port);
    }

    /**
     * Unlike OracleRmanDatabase.toString, this has no password field to mask.
     */
    @Override
    public String toString() {
      return "Database{" +
          "username='" + this.username + '\'' +
          ", connectionType=" + this.connectionType +
          ", connectionName='" + this.connectionName + '\'' +
          ", oracleHome='" + this.oracleHome + '\'' +
          ", outputPath='" + this.outputPath + '\'' +
          ", port=" + this.port +
          '}';
    }
  }
}
