/*
 * Gives every callback of IndexEntryVisitor an empty body, so a subclass overrides only the entry
 * kinds it needs; entries of any kind it does not override pass through it with nothing done.
 */
package com.jalvelio.index;

public abstract class AbstractIndexEntryVisitor
        implements IndexEntryVisitor
{
    @Override
    public void visit(final IndexItemCommonEntry indexItemEntry)
    {
        // do nothing
    }

    @Override
    public void visit(final IndexLinkCommonEntry indexLinkEntry)
    {
        // do nothing
    }

    @Override
    public void visit(final IndexNodeCommonEntry indexNodeEntry)
    {
        // do nothing
    }

    @Override
    public void visit(IndexNodeListingStartMarkerEntry entry)
    {
        // do nothing
    }

    @Override
    public void visit(IndexNodeListingEndMarkerEntry entry)
    {
        // do nothing
    }

    @Override
    public void visit(IndexNodeEndMarkerEntry entry)
    {
        // do nothing
    }
}
