/*
 * Defines a visitor whose six callbacks each return a boolean, one per entry kind, and lets two
 * such visitors be chained with and(). The combined visitor asks this visitor first and only asks
 * the other one when the first answered true.
 */
package com.jalvelio.index;

public interface BooleanIndexEntryVisitor
{
    boolean visit(final IndexItemCommonEntry indexItemEntry);

    boolean visit(final IndexLinkCommonEntry indexLinkEntry);

    boolean visit(final IndexNodeCommonEntry indexNodeEntry);

    boolean visit(IndexNodeListingStartMarkerEntry entry);

    boolean visit(IndexNodeListingEndMarkerEntry entry);

    boolean visit(IndexNodeEndMarkerEntry entry);

    default BooleanIndexEntryVisitor and(final BooleanIndexEntryVisitor other)
    {
        // Captured because inside the anonymous class below, this refers to the combined visitor
        // itself, so calling this.visit there would recurse without end.
        final BooleanIndexEntryVisitor self = this;
        return new BooleanIndexEntryVisitor()
        {
            @Override
            public boolean visit(final IndexItemCommonEntry indexItemEntry)
            {
                // The && short-circuits: when self returns false, other is never called for this
                // entry, so any side effect in other is skipped and the result is false.
                return self.visit(indexItemEntry) && other.visit(indexItemEntry);
            }

            @Override
            public boolean visit(final IndexLinkCommonEntry indexLinkEntry)
            {
                return self.visit(indexLinkEntry) && other.visit(indexLinkEntry);
            }

            @Override
            public boolean visit(final IndexNodeCommonEntry indexNodeEntry)
            {
                return self.visit(indexNodeEntry) && other.visit(indexNodeEntry);
            }

            @Override
            public boolean visit(IndexNodeListingStartMarkerEntry entry)
            {
                return self.visit(entry) && other.visit(entry);
            }

            @Override
            public boolean visit(IndexNodeListingEndMarkerEntry entry)
            {
                return self.visit(entry) && other.visit(entry);
            }

            @Override
            public boolean visit(IndexNodeEndMarkerEntry entry)
            {
                return self.visit(entry) && other.visit(entry);
            }
        };
    }
}
