package com.jalvelio.disk;

import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.disk.cache.ScanItemData;

import java.util.Comparator;

/**
 * <p>
 * Orders scan item data by the tree path built from each item's name.
 * </p>
 */
public class ScanItemDataComparator
        implements Comparator<ScanItemData>
{
    private final TreePathFactory treePathFactory;

    public ScanItemDataComparator(TreePathFactory treePathFactory)
    {
        this.treePathFactory = treePathFactory;
    }

    /**
     * Builds both paths on every comparison, so sorting n items creates about 2·n·log n TreePath
     * objects.
     */
    @Override
    public int compare(ScanItemData o1, ScanItemData o2)
    {
        return treePathFactory.create(o1.getName()).compareTo(treePathFactory.create(o2.getName()));
    }
}
