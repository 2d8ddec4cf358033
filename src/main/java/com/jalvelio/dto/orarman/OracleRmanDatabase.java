/*
 * Describes one Oracle database as a JSON-bound value: its connection settings, optional
 * credentials, an optional error and its tablespaces. Jackson builds it through the annotated
 * constructor and writes it back through the getters, leaving out empty values. All fields are
 * final and set once in the constructor. equals and hashCode cover all ten fields, while toString
 * masks the password.
 */
package com.jalvelio.dto.orarman;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * NON_EMPTY drops nulls, empty Optionals, empty strings and empty lists from the output, so an
 * absent name, password, port or error, or an empty tableSpaces list, produces no property at all.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class OracleRmanDatabase {
  private final Optional<String> name;
  private final String username;
  private final Optional<String> password;
  /**
   * Decides how connectionName is read: as a SID or as a service name.
   */
  private final OracleRmanConnectionType connectionType;
  // Is set to either a database SID name or a service name
  private final String connectionName;
  private final String oracleHome;
  private final String outputPath;
  private final OptionalInt port;
  /**
   * Present only when something went wrong with this database; the value is one of the Error keys
   * below.
   */
  private final Optional<Error> error;
  private final List<OracleRmanTableSpace> tableSpaces;

  /**
   * Each constant is written to JSON as its lowercase key through value(), so OFFLINE becomes
   * "offline".
   */
  public enum Error {
    CREDENTIALS_REQUIRED("credentials_required"),
    OFFLINE("offline"),
    ARCHIVE_LOG_MODE_REQUIRED("archive_log_mode_required"),
    BACKUP_FAILED("backup_failed");

    private final String key;

    Error(String key) {
      this.key = key;
    }

    @JsonValue
    public String value() {
      return key;
    }
  }

  @JsonCreator
  public OracleRmanDatabase(
      @JsonProperty("name") Optional<String> name,
      @JsonProperty("username") String username,
      @JsonProperty("password") Optional<String> password,
      @JsonProperty("connectionType") OracleRmanConnectionType connectionType,
      @JsonProperty("connectionName") String connectionName,
      @JsonProperty("oracleHome") String oracleHome,
      @JsonProperty("outputPath") String outputPath,
      @JsonProperty("port") OptionalInt port,
      @JsonProperty("error") Optional<Error> error,
      @JsonProperty("tableSpaces") List<OracleRmanTableSpace> tableSpaces
  ) {
    this.name = name;
    this.username = username;
    this.password = password;
    this.connectionType = connectionType;
    this.connectionName = connectionName;
    this.oracleHome = oracleHome;
    this.outputPath = outputPath;
    this.port = port;
    this.error = error;
    // A null list becomes an immutable empty list, so getTableSpaces never returns null; a
    // non-null list is kept as the same instance.
    this.tableSpaces = (tableSpaces == null) ? Collections.emptyList() : tableSpaces;
  }

  public Optional<String> getName() {
    return this.name;
  }

  public String getUsername() {
    return this.username;
  }

  public Optional<String> getPassword() {
    return this.password;
  }

  public OracleRmanConnectionType getConnectionType() {
    return this.connectionType;
  }

  public String getConnectionName() {
    return this.connectionName;
  }

  public String getOracleHome() {
    return this.oracleHome;
  }

  public String getOutputPath() {
    return this.outputPath;
  }

  public OptionalInt getPort() {
    return this.port;
  }

  public Optional<Error> getError() {
    return this.error;
  }

  public List<OracleRmanTableSpace> getTableSpaces() {
    return this.tableSpaces;
  }

  /**
   * Uses instanceof, so a subclass instance can compare equal. Every field takes part, including
   * the password and the tablespace list in order.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof OracleRmanDatabase)) return false;

    OracleRmanDatabase that = (OracleRmanDatabase) o;

    return Objects.equals(this.name, that.name)
        && Objects.equals(this.username, that.username)
        && Objects.equals(this.password, that.password)
        && Objects.equals(this.connectionType, that.connectionType)
        && Objects.equals(this.connectionName, that.connectionName)
        && Objects.equals(this.oracleHome, that.oracleHome)
        && Objects.equals(this.outputPath, that.outputPath)
        && Objects.equals(this.port, that.port)
        && Objects.equals(this.error, that.error)
        && Objects.equals(this.tableSpaces, that.tableSpaces);
  }

  /**
   * Hashes the same ten fields that equals compares, which keeps the two consistent.
   */
  @Override
  public int hashCode() {
    return Objects.hash(
        this.name,
        this.username,
        this.password,
        this.connectionType,
        this.connectionName,
        this.oracleHome,
        this.outputPath,
        this.port,
        this.error,
        this.tableSpaces
    );
  }

  /**
   * A null or empty password prints as none, and each tablespace prints through its own toString.
   */
  @Override
  public String toString() {
    // A present password is masked, so it never appears in this string.
    return "OracleRmanDatabase{" +
        "name=" + name +
        ", username='" + username + '\'' +
        ", password=" + (password != null && password.isPresent() ? "****" : "none") +
        ", connectionType=" + connectionType +
        ", connectionName='" + connectionName + '\'' +
        ", oracleHome='" + oracleHome + '\'' +
        ", outputPath='" + outputPath + '\'' +
        ", port=" + port +
        ", error=" + error +
        ", tableSpaces=" + tableSpaces +
        '}';
  }
}
