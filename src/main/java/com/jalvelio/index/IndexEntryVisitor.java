/*
 * Visitor with one callback per entry kind: item, link and node entries, plus the two node listing
 * markers and the node end marker.
 */
package com.jalvelio.index;

public interface IndexEntryVisitor
{
    void visit(IndexItemCommonEntry indexItemEntry);

    void visit(IndexLinkCommonEntry indexLinkEntry);

    void visit(IndexNodeCommonEntry indexNodeEntry);

    void visit(IndexNodeListingStartMarkerEntry entry);

    void visit(IndexNodeListingEndMarkerEntry entry);

    void visit(IndexNodeEndMarkerEntry entry);
}
