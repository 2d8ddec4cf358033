/*
 * Marker entry holding only a tree path, passed to visit(ScanNodeListingEnd) by each accept
 * overload; it carries no extra data.
 */
package com.jalvelio.scan;

import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.treepath.TreePath;

import static com.google.common.base.Preconditions.checkNotNull;

public class ScanNodeListingEnd implements ScanEntry {

  private final TreePath path;

  /**
   * The path is the only field, so equality and hashing rest on it alone.
   */
  public ScanNodeListingEnd(TreePath path) {
    checkNotNull(path, "path");

    this.path = path;
  }

  @Override
  public String getName() {
    return path.getName();
  }

  @Override
  public TreePath getPath() {
    return path;
  }

  @Override
  public ExtraMap getExtra() {
    // Any caller reading extra from a generic ScanEntry must skip this kind or catch the
    // UnsupportedOperationException.
    throw new UnsupportedOperationException("extra not supported for node listing end");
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

    ScanNodeListingEnd that = (ScanNodeListingEnd) o;

    if (!path.equals(that.path)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    return path.hashCode();
  }

  @Override
  public String toString() {
    return "ScanNodeListingEnd{" +
            "path=" + path +
            '}';
  }
}
