/*
 * Holds one piece of content: the ContentSetKey it is stored under, the tree path naming it, and
 * its raw bytes. The constructor and getData keep and hand out the same array reference, so a
 * change made through either side is seen by the other.
 */
package com.jalvelio.service.selectionmodel;

import com.jalvelio.common.treepath.TreePath;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class ContentSetObjectEntry {
    private final ContentSetKey key;

    private final TreePath path;

    private final byte[] data;

    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public ContentSetObjectEntry(ContentSetKey key, TreePath path, byte[] data) {
        this.key = key;
        this.path = path;
        this.data = data;
    }

    public ContentSetKey getKey() {
        return key;
    }

    public TreePath getPath() {
        return path;
    }

    @SuppressFBWarnings("EI_EXPOSE_REP")
    public byte[] getData() {
        return data;
    }
}
