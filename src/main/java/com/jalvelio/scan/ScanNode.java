/*
 * Immutable record of one scanned node: tree path, physical path, change, modified and access
 * times, and extra data. It counts as both a common entry and a container entry, and each accept
 * overload hands it to the visitor's visit(ScanNode) method.
 */
package com.jalvelio.scan;

import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.treepath.TreePath;

import static com.google.common.base.Preconditions.checkNotNull;

public class ScanNode implements ScanCommonEntry, ScanContainerEntry {
  private final TreePath path;
  private final String physicalPath;
  private final long changeTime;
  private final long lastModified;
  private final long lastAccessed;
  private final ExtraMap extra;

  /**
   * Rejects a null path, physical path or extra with NullPointerException; the three times are
   * stored as given with no range check.
   */
  public ScanNode(TreePath path, String physicalPath, long changeTime, long lastModified, long lastAccessed, ExtraMap extra) {
    checkNotNull(path, "path");
    checkNotNull(physicalPath, "physicalPath");
    checkNotNull(extra, "extra");

    this.path = path;
    this.physicalPath = physicalPath;
    this.changeTime = changeTime;
    this.lastModified = lastModified;
    this.lastAccessed = lastAccessed;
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

  @Override
  public String getPhysicalPath() {
    return physicalPath;
  }

  public long getChangeTime() {
    return changeTime;
  }

  public long getLastModified() {
    return lastModified;
  }

  @Override
  public long getLastAccessed() {
    return lastAccessed;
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

    ScanNode scanNode = (ScanNode) o;

    // Only lastModified, lastAccessed, path and extra are compared, so nodes that differ only in
    // changeTime or physicalPath are equal and hash alike.
    if (lastModified != scanNode.lastModified) return false;
    if (lastAccessed != scanNode.lastAccessed) return false;
    if (!path.equals(scanNode.path)) return false;
    return extra.equals(scanNode.extra);
  }

  @Override
  public int hashCode() {
    int result = path.hashCode();
    // XORs the high 32 bits into the low ones before the cast; a small value such as 5 hashes to 5
    // because its high half is zero.
    result = 31 * result + (int) (lastModified ^ (lastModified >>> 32));
    result = 31 * result + (int) (lastAccessed ^ (lastAccessed >>> 32));
    result = 31 * result + extra.hashCode();
    return result;
  }

  @Override
  public String toString() {
    // Prints only the fields that equality compares, leaving out physicalPath and changeTime.
    return "ScanNode{" +
      "path=" + getPath() +
      ", lastModified=" + lastModified +
      ", lastAccessed=" + lastAccessed +
      ", extra=" + extra +
      '}';
  }
}
