/*
 * A local volume entry built only through its Builder, with a name and an optional file-system
 * type, bus type and error. The getters are package-private and turn nulls into empty Optionals
 * for FilesModelIO.
 */
package com.jalvelio.service.files.model;

import java.util.Optional;
import java.util.function.Supplier;

public class LeafLocalVolume implements Leaf {

  private final String name;
  private final String fileSystemType;
  private final String busType;
  private final Leaf.Error error;


  /**
   * Private, so the Builder is the only way to create an instance, and values are copied once at
   * create time.
   */
  private LeafLocalVolume(Builder builder) {
    this.name = builder.name;
    this.fileSystemType = builder.fileSystemType;
    this.busType = builder.busType;
    this.error = builder.error;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Leaf.Type getType() {
    return Leaf.Type.LOCAL;
  }

  /**
   * Package-private, so only code in this package, such as FilesModelIO, reads the error.
   */
  Optional<Leaf.Error> getError() {
    return Optional.ofNullable(error);
  }

  Optional<String> getFileSystemType() {
    return Optional.ofNullable(fileSystemType);
  }

  Optional<String> getBusType() {
    return Optional.ofNullable(busType);
  }

  @Override
  public void accept(LeafVisitor leafVisitor) {
    leafVisitor.visit(this);
  }

  @Override
  public String toString() {
    // Leaves out file-system and bus type, so two volumes differing only there print alike.
    return "LeafLocalVolume{"
        + "name='" + name + '\''
        + ", error=" + error
        + '}';
  }

  /**
   * LeafLocalVolume builder static inner class.
   */
  public static class Builder {

    /**
     * Fixed at builder creation; the other fields start null and stay null unless a with-method
     * sets them.
     */
    private final String name;
    private Leaf.Error error;
    private String fileSystemType;
    private String busType;


    /**
     * Ctor.
     */
    public Builder(String name) {
      this.name = name;
    }

    /**
     * Fills file system type.
     */
    public Builder withFileSystemType(String value) {
      this.fileSystemType = value;
      return this;
    }

    /**
     * Fills file system type from supplier.
     */
    public Builder withFileSystemType(Supplier<Optional<String>> supplier) {
      // An empty supplier result leaves any earlier value in place. Example:
      // withFileSystemType("x") followed by a supplier giving empty keeps "x".
      supplier.get().ifPresent(this::withFileSystemType);
      return this;
    }

    /**
     * Fills error usage.
     */
    public Builder withError(Leaf.Error value) {
      this.error = value;
      return this;
    }

    /**
     * Fills bus type.
     */
    public Builder withStorageBusType(String value) {
      // Sets the value that getBusType later returns.
      this.busType = value;
      return this;
    }

    /**
     * Creates the LeafLocalVolume.
     */
    public LeafLocalVolume create() {
      // Each call makes a new instance from the builder's current values, so the builder can be
      // reused.
      return new LeafLocalVolume(this);
    }
  }
}
