/*
 * Immutable record of one scanned file: a file id, tree and physical paths, change, modified and
 * access times, logical size and size on disk, a link flag, an optional creation time and extra
 * data. Each accept overload passes it to the visitor's visit(ScanItem) method. The longer
 * constructor validates non-null references and a non-negative size; the shorter one delegates to
 * it with no creation time and zero size on disk.
 */
package com.jalvelio.scan;

import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.treepath.TreePath;

import java.util.Optional;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

public class ScanItem implements ScanCommonEntry {
  private final FileId fileId;
  private final TreePath path;
  private final String physicalPath;
  private final long changeTime;
  private final long lastModified;
  private final long lastAccessed;
  private final long size;
  /**
   * Not validated, unlike size; zero for items built through the nine-argument constructor.
   */
  private final long sizeOnDisk;
  private final boolean link;
  private final ExtraMap extra;
  /**
   * Empty when the creation time was passed as null.
   */
  private final Optional<Long> creationTime;

  public ScanItem(
    FileId fileId,
    TreePath path,
    String physicalPath,
    long changeTime,
    long lastModified,
    long lastAccessed,
    long size,
    boolean link,
    ExtraMap extra
  ) {
    // Passes creationTime null and sizeOnDisk 0, so items built this way report an empty creation
    // time and zero on-disk size.
    this(fileId, path, physicalPath, null, changeTime, lastModified, lastAccessed, size, 0, link, extra);
  }


  public ScanItem(
    FileId fileId,
    TreePath path,
    String physicalPath,
    Long creationTime,
    long changeTime,
    long lastModified,
    long lastAccessed,
    long size,
    long sizeOnDisk,
    boolean link,
    ExtraMap extra
  ) {
    // Checked before the null checks, so a negative size fails with IllegalArgumentException even
    // when other arguments are also null.
    checkArgument(size >= 0, "size must be non-negative");

    // checkNotNull returns its argument, so each reference field is validated and assigned in one
    // step, throwing NullPointerException with the field name on null.
    this.fileId = checkNotNull(fileId, "fileId");
    this.path = checkNotNull(path, "path");
    this.physicalPath = checkNotNull(physicalPath, "physicalPath");
    this.creationTime = Optional.ofNullable(creationTime);
    this.changeTime = changeTime;
    this.lastModified = lastModified;
    this.lastAccessed = lastAccessed;
    this.size = size;
    this.sizeOnDisk = sizeOnDisk;
    this.extra = checkNotNull(extra, "extra");
    this.link = link;
  }

  public FileId getFileId() {
    return fileId;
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

  public long getSize() {
    return size;
  }

  public long getSizeOnDisk() {
    return sizeOnDisk;
  }

  @Override
  public ExtraMap getExtra() {
    return extra;
  }

  public boolean isLink() {
    return link;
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

  public Optional<Long> getCreationTime() {
    return creationTime;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ScanItem scanItem = (ScanItem) o;

    // creationTime and sizeOnDisk are not compared, so items differing only there are equal;
    // hashCode leaves the same two fields out, keeping both methods consistent.
    if (changeTime != scanItem.changeTime) return false;
    if (lastModified != scanItem.lastModified) return false;
    if (lastAccessed != scanItem.lastAccessed) return false;
    if (size != scanItem.size) return false;
    if (link != scanItem.link) return false;
    if (!fileId.equals(scanItem.fileId)) return false;
    if (!path.equals(scanItem.path)) return false;
    if (!physicalPath.equals(scanItem.physicalPath)) return false;
    return extra.equals(scanItem.extra);
  }

  @Override
  public int hashCode() {
    int result = fileId.hashCode();
    result = 31 * result + path.hashCode();
    result = 31 * result + physicalPath.hashCode();
    // Folds the 64-bit time into 32 bits by XORing its high half into the low half; for example
    // 2^32 + 1 gives 1 XOR 1, which is 0.
    result = 31 * result + (int) (changeTime ^ (changeTime >>> 32));
    result = 31 * result + (int) (lastModified ^ (lastModified >>> 32));
    result = 31 * result + (int) (lastAccessed ^ (lastAccessed >>> 32));
    result = 31 * result + (int) (size ^ (size >>> 32));
    result = 31 * result + (link ? 1 : 0);
    result = 31 * result + extra.hashCode();
    return result;
  }

  @Override
  public String toString() {
    // Leaves out sizeOnDisk and creationTime, matching the fields used by equals.
    return "ScanItem{" +
      "fileId=" + fileId +
      ", path=" + path +
      ", physicalPath='" + physicalPath + '\'' +
      ", changeTime=" + changeTime +
      ", lastModified=" + lastModified +
      ", lastAccessed=" + lastAccessed +
      ", size=" + size +
      ", link=" + link +
      ", extra=" + extra +
      '}';
  }
}
