/*
 * A file entry in a listing with name, link flag, size and timestamps. State and error may be null
 * and are exposed as Optionals, while size and timestamps are already optional.
 */
package com.jalvelio.service.files.model;

import java.util.Optional;
import java.util.OptionalLong;

public class LeafItem implements Leaf {
  private final String name;
  private final boolean link;
  private final OptionalLong size;
  private final OptionalLong lastModified;
  private final OptionalLong lastAccessed;
  /**
   * Null when unknown; FilesService builds offline placeholders with a null state.
   */
  private final Leaf.State state;
  /**
   * Null when the entry has no error; offline placeholders carry OFFLINE.
   */
  private final Leaf.Error error;

  public LeafItem(String name,
                  boolean link,
                  OptionalLong size,
                  OptionalLong lastModified,
                  OptionalLong lastAccessed,
                  Leaf.State state,
                  Leaf.Error error) {

    this.name = name;
    this.link = link;
    this.size = size;
    this.lastModified = lastModified;
    this.lastAccessed = lastAccessed;
    this.state = state;
    this.error = error;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Leaf.Type getType() {
    return Leaf.Type.ITEM;
  }

  public boolean isLink() {
    return link;
  }

  public OptionalLong getSize() {
    return size;
  }

  public OptionalLong getLastModified() {
    return lastModified;
  }

  public OptionalLong getLastAccessed() {
    return lastAccessed;
  }

  /**
   * An empty Optional here becomes a null state in the DTO built by FilesModelIO.
   */
  public Optional<Leaf.State> getState() {
    return Optional.ofNullable(state);
  }

  public Optional<Leaf.Error> getError() {
    return Optional.ofNullable(error);
  }

  @Override
  public void accept(LeafVisitor leafVisitor) {
    leafVisitor.visit(this);
  }

  @Override
  public String toString() {
    // Prints the optional fields with their own toString, so absent values show in OptionalLong's
    // empty form.
    return "LeafItem{"
      + "name='" + name + '\''
      + ", link=" + link
      + ", size=" + size
      + ", lastModified=" + lastModified
      + ", lastAccessed=" + lastAccessed
      + ", state=" + state
      + ", error=" + error
      + '}';
  }
}
