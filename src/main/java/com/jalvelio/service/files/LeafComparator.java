/*
 * Orders leaves by comparing their names as paths under a shared parent, and breaks ties by
 * Leaf.Type declaration order (SPECIAL, LOCAL, NETWORK, NODE, ITEM).
 */
package com.jalvelio.service.files;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.service.files.model.Leaf;

import java.util.Comparator;

class LeafComparator implements Comparator<Leaf> {
    private final TreePath parentPath;


    LeafComparator(TreePath parentPath) {
      this.parentPath = parentPath;
    }

    @Override
    public int compare(Leaf left, Leaf right) {
      TreePath leftPath = parentPath.append(left.getName());
      TreePath rightPath = parentPath.append(right.getName());

      int cmp = leftPath.nameCompareTo(rightPath);
      if (cmp == 0) {
        // Example: a NODE and an ITEM both named x compare by type ordinal, so the NODE sorts
        // first.
        return left.getType().compareTo(right.getType());
      }

      return cmp;
    }
  }
