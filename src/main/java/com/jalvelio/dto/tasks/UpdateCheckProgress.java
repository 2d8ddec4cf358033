/*
 * Progress subtype with no fields of its own; accept routes it to the matching visitor overload.
 */
package com.jalvelio.dto.tasks;

public class UpdateCheckProgress extends TaskStatusValue {

  @Override
  public void accept(final TaskStatusValueVisitor visitor) {
    visitor.visit(this);
  }
}
