/*
 * Orders cache headers by the name range each covers, turning the first and last names into
 * TreePaths and comparing those.
 */
package com.jalvelio.disk.cache;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;

import java.util.Comparator;

public class CacheEntryComparator implements Comparator<CacheHeader> {

    private final TreePathFactory treePathFactory;

    CacheEntryComparator(TreePathFactory treePathFactory) {
        this.treePathFactory = treePathFactory;
    }

    @Override
    public int compare(CacheHeader o1, CacheHeader o2) {
        TreePath o1_first = treePathFactory.create(o1.getFirst());
        TreePath o1_last = treePathFactory.create(o1.getLast());
        TreePath o2_first = treePathFactory.create(o2.getFirst());
        if (o1_first.compareTo(o2_first) < 0 && o1_last.compareTo(o2_first) < 0) {
            return -1;
        }
        TreePath o2_last = treePathFactory.create(o2.getLast());
        if (o1_first.compareTo(o2_last) > 0 && o1_last.compareTo(o2_last) > 0) {
            return 1;
        }
        return 0;
    }

}
