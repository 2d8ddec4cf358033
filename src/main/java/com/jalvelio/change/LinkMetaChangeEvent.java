/*
 * Carries an index link entry and the scanned node link matched to it as a link metadata-change
 * event; accept routes it to the visitor's LinkMetaChangeEvent overload, and both links decide
 * equality and the hash.
 */
package com.jalvelio.change;

import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.scan.ScanNodeLink;

import static com.google.common.base.Preconditions.checkNotNull;

public class LinkMetaChangeEvent implements ChangeEvent {

    private final IndexLinkCommonEntry indexLink;

    private final ScanNodeLink scanLink;

    /**
     * Null arguments throw NullPointerException from Guava's checkNotNull before the fields are
     * assigned.
     */
    public LinkMetaChangeEvent(IndexLinkCommonEntry indexLink, ScanNodeLink scanLink) {
        checkNotNull(indexLink, "indexLink");
        checkNotNull(scanLink, "scanLink");
        this.indexLink = indexLink;
        this.scanLink = scanLink;
    }

    public IndexLinkCommonEntry getIndexLink() {
        return indexLink;
    }

    public ScanNodeLink getScanLink() {
        return scanLink;
    }

    @Override
    public void accept(ChangeEventVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(final Object o) {
        if( this == o ) return true;
        if( o == null || getClass() != o.getClass() ) return false;

        final LinkMetaChangeEvent that = (LinkMetaChangeEvent)o;

        if( !indexLink.equals(that.indexLink) ) return false;

        // Only reached when the index links are equal, so the scan links settle the result,
        // matching the two-field hash below.
        return scanLink.equals(that.scanLink);
    }

    @Override
    public int hashCode() {
        int result = indexLink.hashCode();
        result = 31 * result + scanLink.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "LinkMetaChangeEvent{" +
            "indexLink=" + indexLink +
            ", scanLink=" + scanLink +
        '}';
    }
}
