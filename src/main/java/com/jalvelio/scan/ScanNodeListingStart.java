/*
 * Entry for the start of a node's listing, holding a tree path, an optional physical path and
 * extra data. Each accept overload sends it to the visitor's visit(ScanNodeListingStart) method,
 * and unlike the end markers it returns its extra data.
 */
package com.jalvelio.scan;

import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.treepath.TreePath;

import java.util.Optional;

import static com.google.common.base.Preconditions.checkNotNull;

public class ScanNodeListingStart implements ScanEntry {

  private final TreePath path;
  /**
   * Held as an Optional so that a missing physical path is empty; the constructor rejects null.
   */
  private final Optional<String> physicalPath;
  private final ExtraMap extra;

  /**
   * All three arguments must be non-null; an absent physical path is passed as an empty Optional.
   */
  public ScanNodeListingStart(TreePath path, Optional<String> physicalPath, ExtraMap extra) {
    checkNotNull(path, "path");
    checkNotNull(physicalPath, "physicalPath");
    checkNotNull(extra, "extra");

    this.path = path;
    this.physicalPath = physicalPath;
    this.extra = extra;
  }

  @Override
  public String getName() {
    return path.getName();
  }

  @Override
  public TreePath getPath() {
    return path;
  }

  public Optional<String> getPhysicalPath() {
    return physicalPath;
  }

  @Override
  public ExtraMap getExtra() {
    return extra;
  }

  @Override
  public void accept(ScanEntryVisitor scanEntryVisitor) {
    scanEntryVisitor.visit(this);
  }

  @Override
  public int accept(IntegerScanEntryVisitor scanEntryVisitor) {
    return scanEntryVisitor.visit(this);
  }

  @Override
  public long accept(LongScanEntryVisitor scanEntryVisitor) {
    return scanEntryVisitor.visit(this);
  }

  @Override
  public boolean accept(BooleanScanEntryVisitor scanEntryVisitor) {
    return scanEntryVisitor.visit(this);
  }

  @Override
  public <T> T accept(ObjectScanEntryVisitor<T> scanEntryVisitor) {
    return scanEntryVisitor.visit(this);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ScanNodeListingStart that = (ScanNodeListingStart) o;

    // physicalPath is not compared, so two starts with the same path and equal extra are equal
    // whatever their physical paths; hashCode uses the same two fields.
    if (!path.equals(that.path)) return false;
    return extra.equals(that.extra);
  }

  @Override
  public int hashCode() {
    int result = path.hashCode();
    result = 31 * result + extra.hashCode();
    return result;
  }

  @Override
  public String toString() {
    // Puts extra on a new line and omits physicalPath.
    return "ScanNodeListingStart{" +
      "path=" + path +
      ",\n extra=" + extra +
      '}';
  }
}
