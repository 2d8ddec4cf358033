/*
 * Hands out offline leaves in slices, giving for each scanned leaf the roots ordered before it.
 * The index marks the first root not yet handed out, so calls must come in ascending leaf order.
 */
package com.jalvelio.service.files;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.service.files.model.Leaf;

import java.util.Collections;
import java.util.List;

class OfflineLeafCursor {

    private final LeafComparator comparator;
    private final List<Leaf> roots;
    private int index;

    OfflineLeafCursor(TreePath parentPath, List<Leaf> roots) {
      this.comparator = new LeafComparator(parentPath);
      this.roots = roots;
    }

    List<? extends Leaf> offlineEntries(Leaf leaf) {

      // Once every root has been consumed, further calls return nothing.
      if (roots.size() <= index) {
        return Collections.emptyList();
      }

      int from = index;
      int offset = 0;

      do {
        Leaf root = roots.get(index + offset);
        int cmp = comparator.compare(root, leaf);
        if (cmp >= 0) {
          // A root equal to the scanned leaf is consumed but not returned, so it never appears
          // beside its scanned twin.
          if (cmp == 0) {
            index++;
          }
          break;
        }
        offset++;
      } while (roots.size() > index + offset);
      index += offset;

      // Returns a view into roots rather than a copy, covering only the roots strictly before the
      // leaf.
      return roots.subList(from, from + offset);
    }

    List<? extends Leaf> remainingEntries() {
      return roots.subList(index, roots.size());
    }
  }
