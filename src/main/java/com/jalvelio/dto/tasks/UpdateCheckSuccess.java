/*
 * Success result that carries an Updates object alongside the shared counters. Jackson builds it
 * through the annotated constructor from the updates property, and accept routes it to its own
 * visitor overload.
 */
package com.jalvelio.dto.tasks;

import com.jalvelio.dto.update.Updates;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class UpdateCheckSuccess extends TaskSuccessResult {

  private Updates updates;

  /**
   * @param updates Information about available updates.
   */
  @JsonCreator
  public UpdateCheckSuccess(@JsonProperty("updates") Updates updates) {
    this.updates = updates;
  }

  public Updates getUpdates() {
    return updates;
  }

  @Override
  public void accept(final TaskSuccessResultVisitor visitor) {
    visitor.visit(this);
  }
}
