/*
 * A directory-like entry whose variant marks it as plain, link or mount. Timestamps are optional
 * and the error may be null, which turns into an empty Optional.
 */
package com.jalvelio.service.files.model;

import java.util.Optional;
import java.util.OptionalLong;

public class LeafNode implements Leaf {
  private final String name;
  private final Variant variant;
  private final OptionalLong lastModified;
  private final OptionalLong lastAccessed;
  /**
   * Null when the node has no error; offline placeholders from FilesService carry OFFLINE.
   */
  private final Leaf.Error error;

  public LeafNode(String name,
                  Variant variant,
                  OptionalLong lastModified,
                  OptionalLong lastAccessed,
                  Leaf.Error error) {

    this.name = name;
    this.variant = variant;
    this.lastModified = lastModified;
    this.lastAccessed = lastAccessed;
    this.error = error;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Type getType() {
    return Type.NODE;
  }

  public Variant getVariant() {
    return variant;
  }

  public OptionalLong getLastModified() {
    return lastModified;
  }

  public OptionalLong getLastAccessed() {
    return lastAccessed;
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
    return "LeafNode{"
      + "name='" + name + '\''
      + ", variant=" + variant
      + ", lastModified=" + lastModified
      + ", lastAccessed=" + lastAccessed
      + ", error=" + error
      + '}';
  }

  /**
   * FilesModelIO maps NORMAL and LINK to DTO nodes that differ only in the link flag, and MOUNT to
   * a LeafMount.
   */
  public enum Variant {
    NORMAL, LINK, MOUNT
  }


}
