/*
 * Visitor limited to the three entry kinds that carry times, extra data and state.
 */
package com.jalvelio.index;

public interface CommonIndexEntryVisitor
{
    void visit(IndexItemCommonEntry indexItemEntry);

    void visit(IndexLinkCommonEntry indexLinkEntry);

    void visit(IndexNodeCommonEntry indexNodeEntry);
}
