/*
 * Pairs a host name with the connection settings of the databases on it, for reading from and
 * writing to JSON. Both fields are set once in the constructor. equals and hashCode use both
 * fields, and toString labels its output Server.
 */
package com.jalvelio.dto.orarman;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

public class OracleRmanServer {
  private final String host;
  private final List<OracleRmanServerListTransferModel.Database> databases;

  @JsonCreator
  public OracleRmanServer(@JsonProperty("host") String host,
                          @JsonProperty("databases") List<OracleRmanServerListTransferModel.Database> databases) {
    this.host = host;
    // Kept exactly as passed, with no empty-list default, so a missing databases property leaves
    // this null.
    this.databases = databases;
  }

  public String getHost() {
    return this.host;
  }

  public List<OracleRmanServerListTransferModel.Database> getDatabases() {
    return this.databases;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof OracleRmanServer)) return false;

    OracleRmanServer server = (OracleRmanServer) o;

    return Objects.equals(this.host, server.host)
        && Objects.equals(this.databases, server.databases);
  }

  @Override
  public int hashCode() {
    return Objects.hash(this.host, this.databases);
  }

  @Override
  public String toString() {
    return "Server{" +
        "host='" + this.host + '\'' +
        ", databases=" + this.databases +
        '}';
  }
}
