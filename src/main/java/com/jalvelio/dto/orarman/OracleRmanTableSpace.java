/*
 * Describes one tablespace of a database as a JSON-bound value. It has a required name, free-form
 * status, contents and allocation type strings, and a logging flag. The constructor rejects a
 * missing name. equals and hashCode cover all five fields, and no toString is defined, so it
 * prints in the default Object form.
 */
package com.jalvelio.dto.orarman;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * This object is immutable.
 */
public class OracleRmanTableSpace {
  private final String name;
  private final String status;
  private final String contents;
  private final String allocType;
  private final boolean logging;

  @JsonCreator
  public OracleRmanTableSpace(@JsonProperty("name") String name,
                              @JsonProperty("status") String status,
                              @JsonProperty("contents") String contents,
                              @JsonProperty("allocType") String allocType,
                              @JsonProperty("logging") boolean logging) {
    // A null or empty name throws IllegalArgumentException, so JSON without a name fails to
    // deserialize; the other strings are not checked and may be null.
    if ((name == null) || (name.isEmpty())) {
      throw new IllegalArgumentException("name must be specified");
    }
    this.name = name;
    this.status = status;
    this.logging = logging;
    this.contents = contents;
    this.allocType = allocType;
  }

  public String getName() {
    return name;
  }

  public String getStatus() {
    return status;
  }

  public String getContents() {
    return contents;
  }

  public String getAllocType() {
    return allocType;
  }

  public boolean isLogging() {
    return logging;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof OracleRmanTableSpace)) return false;

    OracleRmanTableSpace that = (OracleRmanTableSpace) o;

    // Compares the boolean first, then the four strings with null-safe equality.
    return this.logging == that.logging && Objects.equals(this.name, that.name) && Objects.equals(this.status, that.status) && Objects.equals(this.contents, that.contents) && Objects.equals(this.allocType, that.allocType);
  }

  @Override
  public int hashCode() {
    return Objects.hash(this.name, this.status, this.contents, this.allocType, this.logging);
  }
}
