/*
 * A special volume entry with only a name and an optional error, reported to visitors as its own
 * type.
 */
package com.jalvelio.service.files.model;

import java.util.Optional;

public class LeafSpecialVolume implements Leaf {

  private final String name;
  private final Leaf.Error error;


  public LeafSpecialVolume(String name) {
    // The one-argument form means no error.
    this(name, null);
  }

  /**
   * Ctor.
   */
  public LeafSpecialVolume(String name, Leaf.Error error) {
    this.name = name;
    this.error = error;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Leaf.Type getType() {
    return Leaf.Type.SPECIAL;
  }

  /**
   * Package-private, read by FilesModelIO when building the DTO.
   */
  Optional<Leaf.Error> getError() {
    return error == null ? Optional.empty() : Optional.of(error);
  }

  @Override
  public void accept(LeafVisitor leafVisitor) {
    leafVisitor.visit(this);
  }

  @Override
  public String toString() {
    return "LeafSpecialVolume{"
        + "name='" + name + '\''
        + ", error=" + error
        + '}';
  }

}
