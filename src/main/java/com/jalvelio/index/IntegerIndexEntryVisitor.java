/*
 * Visitor that maps each of the six entry kinds to an int result, chosen by overload on the
 * entry's concrete type.
 */
package com.jalvelio.index;

public interface IntegerIndexEntryVisitor {
    public int visit(IndexItemCommonEntry item);
    public int visit(IndexLinkCommonEntry link);
    public int visit(IndexNodeCommonEntry node);
    public int visit(IndexNodeListingStartMarkerEntry listingStart);
    public int visit(IndexNodeListingEndMarkerEntry listingEnd);
    public int visit(IndexNodeEndMarkerEntry nodeEnd);
}
