package com.jalvelio.disk;

import com.jalvelio.scan.ScanEntry;

import java.util.Comparator;

/**
 * Orders scan entries by their tree path.
 */
public enum ScanEntryTreePathComparator implements Comparator<ScanEntry>
{
    INSTANCE;

    /**
     * Delegates entirely to TreePath ordering; entries with equal paths compare as 0.
     */
    @Override
    public int compare(ScanEntry o1, ScanEntry o2)
    {
        return o1.getPath().compareTo(o2.getPath());
    }
}
