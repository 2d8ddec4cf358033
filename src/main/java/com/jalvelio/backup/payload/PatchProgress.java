/*
 * Forwards patch progress to an ItemProgressAccumulator: start begins tracking an item of
 * totalSize bytes at path, add accumulates bytes, and clear restarts with a total of 0 and no
 * path.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.patching.Progress;
import com.jalvelio.backup.statistics.ItemProgressAccumulator;
import com.jalvelio.common.treepath.TreePath;

public class PatchProgress implements Progress {

  private final ItemProgressAccumulator itemProgressAccumulator;

  PatchProgress(ItemProgressAccumulator itemProgressAccumulator) {
    this.itemProgressAccumulator = itemProgressAccumulator;
  }

  public void start(long totalSize, TreePath path) {
    itemProgressAccumulator.startProgress(totalSize, path);
  }

  @Override
  public void add(long size) {
    itemProgressAccumulator.addProgress(size);
  }

  public void clear() {
    itemProgressAccumulator.startProgress(0, null);
  }
}
