/*
 * Wraps a list of databases for JSON transfer. A missing or null databases property becomes an
 * immutable empty list, so getDatabases never returns null.
 */
package com.jalvelio.dto.orarman;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class OracleRmanDatabaseListTransferModel {
  private final List<OracleRmanDatabase> databases;

  @JsonCreator
  public OracleRmanDatabaseListTransferModel(@JsonProperty("databases") List<OracleRmanDatabase> databases) {
    this.databases = (databases == null) ? Collections.emptyList() : databases;
  }

  public List<OracleRmanDatabase> getDatabases() {
    return databases;
  }
}
