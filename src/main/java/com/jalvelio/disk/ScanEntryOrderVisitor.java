/*
 * Maps each kind of scan entry to the integer value of its matching ScanEntryType, so that entries
 * of different kinds can be ranked by that number. Callers pass INSTANCE to an entry's accept
 * method and get back that kind's value. Because every visit method only reads a constant, the
 * result depends solely on the entry's kind and never on its path or content.
 */
package com.jalvelio.disk;

import com.jalvelio.disk.cache.ScanEntryType;
import com.jalvelio.scan.IntegerScanEntryVisitor;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;

/**
 * Gives order in values of an enum where elements are in the natural comparison order of a ScanEntryType
 */
enum ScanEntryOrderVisitor implements IntegerScanEntryVisitor
{
    /**
     * A single stateless instance shared by all callers.
     */
    INSTANCE;

    @Override
    public int visit(ScanNodeListingStart nodeListingStart)
    {
        return ScanEntryType.NODE_LISTING_START.getValue();
    }

    @Override
    public int visit(ScanError error)
    {
        return ScanEntryType.ERROR.getValue();
    }

    @Override
    public int visit(ScanItem item)
    {
        return ScanEntryType.ITEM.getValue();
    }

    @Override
    public int visit(ScanNodeLink nodeLink)
    {
        return ScanEntryType.NODE_LINK.getValue();
    }

    @Override
    public int visit(ScanNode node)
    {
        return ScanEntryType.NODE.getValue();
    }

    @Override
    public int visit(ScanNodeListingEnd nodeListingEnd)
    {
        return ScanEntryType.NODE_LISTING_END.getValue();
    }

    @Override
    public int visit(ScanNodeEnd nodeEnd)
    {
        return ScanEntryType.NODE_END.getValue();
    }
}
