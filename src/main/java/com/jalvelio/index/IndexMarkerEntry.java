package com.jalvelio.index;

/**
 * An index entry that only marks a position in the index, such as the start or end of a node listing.
 */
public interface IndexMarkerEntry
        extends IndexEntry
{

}
