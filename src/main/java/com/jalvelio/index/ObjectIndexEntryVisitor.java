/*
 * Generic visitor returning a value of type T for each of the six entry kinds, picked by overload
 * on the concrete entry class.
 */
package com.jalvelio.index;

public interface ObjectIndexEntryVisitor<T> {
    public T visit(IndexItemCommonEntry item);
    public T visit(IndexLinkCommonEntry link);
    public T visit(IndexNodeCommonEntry node);
    public T visit(IndexNodeListingStartMarkerEntry listingStart);
    public T visit(IndexNodeListingEndMarkerEntry listingEnd);
    public T visit(IndexNodeEndMarkerEntry nodeEnd);
}
