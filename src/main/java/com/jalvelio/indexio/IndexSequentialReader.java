/*
 * Reads an index front to back as a stream of entries, checking that entry types come in a legal
 * order and tracking each entry's parent path. Call readEntry until it returns null, then footer()
 * and close(); the header is read on the first readEntry if it has not been read already. The node
 * names of each listing are kept so that the path of the next listing can be derived in the same
 * depth-first order. Headers, listing starts, nodes and the footer are also passed to the
 * callback, which lets IndexRandomSupportCallback build the node index in the same pass.
 */
package com.jalvelio.indexio;

import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.google.common.base.Preconditions;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexSequentialReader extends AbstractIndexReader<SequentialIndexDataInput> implements IndexEntryReader {
    private static final Logger LOGGER = LoggerFactory.getLogger(IndexSequentialReader.class);

    private static class NodeInfo {
        private final String name;

        private NodeInfo(String name) {
            this.name = name;
        }
    }

    /**
     * EXPECT_CONTROL is the state between listings, where a listing start, node end or end of
     * entries may appear; EXPECT_ENTRIES is the state inside a listing.
     */
    private enum State {
        EXPECT_HEADER,
        EXPECT_CONTROL,
        EXPECT_ENTRIES,
        EXPECT_FOOTER,
        EXPECT_CLOSE,
        END
    }

    /**
     * Names of the nodes read in the current listing, in order.
     */
    private final List<NodeInfo> nodeChildList = new ArrayList<>();
    /**
     * Nodes whose listings are still to come; the top is the node the next listing belongs to.
     */
    private final Deque<NodeInfo> parentNodeStack = new ArrayDeque<>();
    /**
     * Paths of the open listings; the top is the parent path of the entries now being read.
     */
    private final Deque<TreePath> parentPath = new ArrayDeque<>();
    private final IndexCallback callback;
    private State state = State.EXPECT_HEADER;

    public IndexSequentialReader(SequentialIndexDataInput input) {
        this(input, new FullExtraMapReader(), null);
    }

    public IndexSequentialReader(SequentialIndexDataInput input, @Nullable IndexCallback callback) {
        this(input, new FullExtraMapReader(), callback);
    }

    public IndexSequentialReader(SequentialIndexDataInput input, ExtraMapReader extraMapReader, @Nullable IndexCallback callback) {
        super(input, extraMapReader);
        // A null callback becomes a no-op one, so later calls need no null checks.
        this.callback = callback == null ? NoOpIndexCallback.INSTANCE : callback;
    }

    public IndexHeader header() throws IOException {
        IndexHeader header = super.getHeader();
        if (header == null) {
            Preconditions.checkState(state == State.EXPECT_HEADER, "%s expected, but state is %s", State.EXPECT_HEADER, state);
            header = super.readHeader();
            Preconditions.checkNotNull(header, "header");
            setHeader(header);
            callback.header(header);
            state = State.EXPECT_CONTROL;
        }
        return header;
    }

    @Override
    public IndexEntry readEntry() throws IOException {
        // Once the entries are done, readEntry keeps returning null instead of reading into the
        // footer.
        if (state == State.EXPECT_FOOTER || state == State.EXPECT_CLOSE || state == State.END) {
            return null;
        }

        IndexHeader header = this.header();

        // The position is taken before the type is read, so a listing start position given to the
        // callback points at the marker itself, which is where IndexRandomReader's listing reader
        // expects to find it.
        long position = input.position();
        IndexEntryType type = super.readEntryType();

        switch (type) {
            case NODE_LISTING_START:
                Preconditions.checkState(state == State.EXPECT_CONTROL, "%s expected, but state is %s", State.EXPECT_CONTROL, state);
                // The callback is told of the listing before startNode consumes the pending node
                // names, so its own pending ids pair with listings in the same order.
                callback.nodeListingStart(position);
                startNode(header);
                IndexNodeListingStartMarkerEntry entry = super.readNodeListingStart(parentPath.peek());
                state = State.EXPECT_ENTRIES;
                return entry;
            case NODE_END:
                Preconditions.checkState(state == State.EXPECT_CONTROL, "%s expected, but state is %s", State.EXPECT_CONTROL, state);
                // The marker is built before endNode pops, so it carries the path of the listing
                // that just ended.
                IndexNodeEndMarkerEntry end = new IndexNodeEndMarkerEntry(parentPath.peek());
                endNode();
                return end;
            case NODE:
                Preconditions.checkState(state == State.EXPECT_ENTRIES, "%s expected, but state is %s", State.EXPECT_ENTRIES, state);
                IndexNodeCommonEntry node = readNode();
                callback.node(position, node, node.getId());
                return node;
            case ITEM:
                Preconditions.checkState(state == State.EXPECT_ENTRIES, "%s expected, but state is %s", State.EXPECT_ENTRIES, state);
                return readItem();
            case LINK:
                Preconditions.checkState(state == State.EXPECT_ENTRIES, "%s expected, but state is %s", State.EXPECT_ENTRIES, state);
                return readLink();
            case NODE_LISTING_END:
                Preconditions.checkState(state == State.EXPECT_ENTRIES, "%s expected, but state is %s", State.EXPECT_ENTRIES, state);
                state = State.EXPECT_CONTROL;
                return new IndexNodeListingEndMarkerEntry(parentPath.peek());
            case END_OF_ENTRIES:
                Preconditions.checkState(state == State.EXPECT_CONTROL, "%s expected, but state is %s", State.EXPECT_CONTROL, state);
                // end is reached
                state = State.EXPECT_FOOTER;
                return null;
            default:
                throw new IllegalStateException("unknown entry type: " + type);
        }
    }

    private IndexNodeCommonEntry readNode() throws IOException {
        IndexNodeCommonEntry node = super.readNode(parentPath.peek());
        nodeChildList.add(new NodeInfo(node.getName()));
        return node;
    }

    /**
     * Example: the top level, with index path P, lists nodes a and b. The next start pushes b then
     * a, pops a and pushes P/a. If a lists c, the next start pops c and pushes P/a/c. Once the
     * paths of a's subtree have been popped, the following start pops b and pushes P/b. With an
     * empty stack, the listing is the top level and gets the index path.
     */
    private void startNode(IndexHeader header) {
        //noinspection ConstantConditions loop never accesses off list
        for (int i = nodeChildList.size() - 1; i >= 0; i--) {
            parentNodeStack.push(nodeChildList.get(i));
        }
        // then cleared for next listing
        nodeChildList.clear();
        if (parentNodeStack.isEmpty()) {
            parentPath.push(header.getIndexPath());
        } else {
            NodeInfo node = parentNodeStack.pop();
            parentPath.push(parentPath.peek().append(node.name));
        }
    }

    private void endNode() {
        parentPath.pop();
    }

    private IndexItemCommonEntry readItem() throws IOException {
        return super.readItem(parentPath.peek());
    }

    private IndexLinkCommonEntry readLink() throws IOException {
        return super.readLink(parentPath.peek());
    }

    public IndexFooter footer() throws IOException {
        Preconditions.checkState(state == State.EXPECT_FOOTER, "%s expected, but state is %s", State.EXPECT_FOOTER, state);
        long position = input.position();
        // The position is taken before the extra map is read, and it goes to the callback together
        // with the reader's extra-map cache.
        ExtraMap extra = extraMapReader.readExtraMap(input);
        IndexFooter footer = new IndexFooter(extra);
        callback.footer(position, footer, extraMapReader.getCache());
        state = State.EXPECT_CLOSE;
        return footer;
    }

    @Override
    public void close() throws IOException {
        // A second close does nothing.
        if (state == State.END) {
            return;
        }
        LOGGER.debug("Closing sequential index reader");
        input.close();
        state = State.END;
    }
}
