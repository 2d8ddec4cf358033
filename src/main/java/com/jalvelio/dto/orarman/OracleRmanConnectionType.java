/*
 * Names the two ways a database connection is addressed, each serialized by Jackson as its
 * lowercase key string.
 */
package com.jalvelio.dto.orarman;

import com.fasterxml.jackson.annotation.JsonValue;

public enum OracleRmanConnectionType {
  SERVICE_NAME("service_name"),
  SID("sid");

  private final String key;

  OracleRmanConnectionType(String key) {
    this.key = key;
  }

  @JsonValue
  public String value() {
    return key;
  }
}
