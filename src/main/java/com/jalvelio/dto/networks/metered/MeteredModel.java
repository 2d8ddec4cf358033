/*
 * Immutable Jackson model with one flag, metered. The annotated constructor binds the JSON
 * property of that name, and isMetered reads it back.
 */
package com.jalvelio.dto.networks.metered;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(Include.NON_EMPTY)
public class MeteredModel {

  private final boolean metered;

  @JsonCreator
  public MeteredModel(
      @JsonProperty("metered") boolean metered
  ) {
    this.metered = metered;
  }

  public boolean isMetered() {
    return metered;
  }
}
