/*
 * Reads an index out of order with the help of a second file, the node index, which maps each node
 * id to the byte position of that node's listing. header() checks both files and remembers where
 * the entries begin. roots() and list() then return entry readers that each keep their own
 * position and seek the shared input before every read, so several listings can be read
 * interleaved. An index mounted under a non-empty path gets one synthetic root node whose id,
 * MOUNT_ROOT_ID, maps back to the top-level listing.
 */
package com.jalvelio.indexio;

import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEntryId;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.util.Iterator;
import java.util.UUID;

public class IndexRandomReader extends AbstractIndexReader<RandomAccessIndexDataInput> {

    private enum NodeListingState {
        START,
        ENTRIES,
        END
    }

    private final RandomAccessIndexDataInput nodes;
    /**
     * Sentinel id for the synthetic mount root; list() treats it as the top-level listing instead
     * of looking it up in the node index.
     */
    public static final int MOUNT_ROOT_ID = Integer.MIN_VALUE;
    private static final long UNKNOWN_POSITION = -1;
    /**
     * Offset just past the header where the first entry begins; header() sets it, and roots() and
     * the mount root read from it.
     */
    private long entriesPosition = UNKNOWN_POSITION;
    private TreePath indexPath;

    public IndexRandomReader(ExtraMapReader extraMapReader, RandomAccessIndexDataInput input, RandomAccessIndexDataInput nodes) {
        super(input, extraMapReader);
        Preconditions.checkNotNull(nodes, "nodes");
        this.nodes = nodes;
    }

    /**
     * Reads the header only once and caches it. The node index must carry the same magic, version
     * and index id, so a node index built for another index is refused before any of its positions
     * are used.
     */
    public IndexHeader header() throws IOException {
        IndexHeader header = super.getHeader();
        if (header == null) {
            input.seek(0);
            header = super.readHeader();
            Preconditions.checkNotNull(header, "header");

            nodes.seek(0);
            long nodesMagic = nodes.readInt64();
            if (nodesMagic != NodeIndexOutput.MAGIC) {
                throw new InvalidNodeIndexMagicException(nodesMagic);
            }
            int nodesVersion = nodes.readInt32();
            if (nodesVersion != NodeIndexOutput.VERSION) {
                throw new InvalidNodeIndexVersionException(nodesVersion);
            }
            UUID nodesId = nodes.readUuid();
            //noinspection ConstantConditions
            if (!header.getIndexId().equals(nodesId)) {
                throw new InvalidNodeIndexException("index meta mismatch: index-id=" + header.getIndexId() + " node-index-id=" + nodesId);
            }

            entriesPosition = input.position();
            indexPath = header.getIndexPath();

            setHeader(header);
        }
        return header;
    }

    public IndexEntryReader roots() throws IOException {
        IndexHeader header = header();
        // With a non-empty index path, the roots are one synthetic node for that path instead of
        // the entries themselves.
        if (!header.getIndexPath().isEmpty()) {
            return new RandomAccessMountReader(header.getIndexPath());
        }
        // The entry type is read only to reject a stream that begins with a listing end; the
        // listing reader seeks back to entriesPosition and starts from there.
        input.seek(entriesPosition);
        IndexEntryType entryType = super.readEntryType();
        switch (entryType) {
            case NODE_LISTING_START:
            case NODE:
            case ITEM:
            case LINK:
            case END_OF_ENTRIES:
                return new RandomAccessIndexListingReader(indexPath, entriesPosition);
            case NODE_LISTING_END:
                throw new IllegalStateException("unexpected entry type: " + entryType);
            default:
                throw new IllegalStateException("unknown entry type: " + entryType);
        }
    }

    public IndexEntryReader list(IndexNodeEntryId node) throws IOException {
        Preconditions.checkNotNull(node, "node");
        // Id -1 is refused, matching the callback, which rejects -1 as an invalid node id.
        Preconditions.checkArgument(node.getId() != -1, "unknown node id %s", node.getId());

        //noinspection unused
        IndexHeader header = header(); // make sure header is read

        if (node.getId() == MOUNT_ROOT_ID) {
            return new RandomAccessIndexListingReader(node.getPath(), entriesPosition);
        }

        long nodeListingStart = findNodeListingStartPosition(node.getId());
        if (nodeListingStart == -1) {
            throw new IllegalStateException("listing start not found for node: " + node.getId());
        }
        return new RandomAccessIndexListingReader(node.getPath(), nodeListingStart);
    }

    /**
     * The 28 bytes match the 64-bit magic, 32-bit version and 128-bit id read in header(); for id
     * 3 the seek goes to 3 * 8 + 28 = 52.
     */
    private long findNodeListingStartPosition(int id) throws IOException {
        // one 8-byte position per node id, after the fixed-size node index header
        nodes.seek(id * 8 + 28);
        return nodes.readInt64();
    }

    public IndexFooter footer(long footerPosition) throws IOException {
        // The caller supplies the footer position, such as the one kept in IndexRandomAccessInfo;
        // the footer is the extra map stored at that offset.
        input.seek(footerPosition);
        ExtraMap extra = extraMapReader.readExtraMap(input);
        return new IndexFooter(extra);
    }

    @Override
    public void close() throws IOException {
        // The finally block closes the node index even when closing the main input throws.
        try {
            input.close();
        } finally {
            nodes.close();
        }
    }

    /**
     * Reads one listing, starting at its NODE_LISTING_START marker, and stops at the first marker
     * that ends it. position holds the offset of the next unread entry and is saved after each
     * entry, because other readers move the shared input in between.
     */
    private class RandomAccessIndexListingReader implements IndexEntryReader {
        private final TreePath parentPath;
        private long position;
        private NodeListingState state = NodeListingState.START;

        private RandomAccessIndexListingReader(TreePath parentPath, long position) {
            this.parentPath = parentPath;
            this.position = position;
        }

        @SuppressWarnings("fallthrough")
        @SuppressFBWarnings(value = "SF_SWITCH_FALLTHROUGH", justification = "by design START should fall through to ENTRIES")
        @Override
        public IndexEntry readEntry() throws IOException {
            // Seeking on every call restores this reader's place, even if another reader or
            // header() has moved the input.
            input.seek(position);

            switch (state) {
                case START:
                    IndexEntryType type = IndexRandomReader.super.readEntryType();
                    if (type != IndexEntryType.NODE_LISTING_START) {
                        throw new IllegalStateException("node listing start expected, but found " + type);
                    }
                    // START falls through to ENTRIES, so the first call both consumes the start
                    // marker and returns the first entry.
                    readNodeListingStart(parentPath);
                    state = NodeListingState.ENTRIES;
                case ENTRIES:
                    break;
                case END:
                    return null;
                default:
                    throw new IllegalArgumentException("unknown state: " + state);
            }

            IndexEntryType type = IndexRandomReader.super.readEntryType();
            switch (type) {
                case NODE_LISTING_START:
                case END_OF_ENTRIES:
                case NODE_LISTING_END:
                case NODE_END:
                    // Any marker that is not an entry ends this listing, including a nested
                    // listing start or the end of all entries; after that, calls return null
                    // without touching the input.
                    state = NodeListingState.END;
                    return null;
                case NODE:
                    IndexNodeCommonEntry node = readNode(parentPath);
                    position = IndexRandomReader.this.input.position();
                    return node;
                case ITEM:
                    IndexItemCommonEntry base = readItem(parentPath);
                    position = IndexRandomReader.this.input.position();
                    return base;
                case LINK:
                    IndexLinkCommonEntry link = readLink(parentPath);
                    position = IndexRandomReader.this.input.position();
                    return link;
                default:
                    throw new IllegalArgumentException("unknown entry type: " + type);
            }
        }
    }

    /**
     * Yields exactly one node for the mount path, with id MOUNT_ROOT_ID, zero numeric fields and
     * an empty extra map, and then null.
     */
    private static class RandomAccessMountReader implements IndexEntryReader {
        private final Iterator<IndexNodeCommonEntry> roots;

        private RandomAccessMountReader(TreePath indexPath) {
            Preconditions.checkArgument(!indexPath.isEmpty(), "index path must not be empty");
            roots = Iterators.singletonIterator(
                    new IndexNodeCommonEntry(MOUNT_ROOT_ID, indexPath, 0L, 0L, 0L, ExtraMap.empty()));
        }

        @Override
        public IndexEntry readEntry() throws IOException {
            return roots.hasNext() ? roots.next() : null;
        }
    }
}
