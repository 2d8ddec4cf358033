/*
 * Gathers random-access data while an index is read sequentially. It records the index id, writes
 * the node index header, writes each node's listing start position into the node index, and keeps
 * the footer position and extra-map cache. Calls must come in this order: header, then nodes and
 * listing starts, then footer, then close. getRandomAccessInfo returns a result only after close
 * has succeeded.
 */
package com.jalvelio.indexio;

import com.jalvelio.index.IndexNodeCommonEntry;
import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.UUID;

public class IndexRandomSupportCallback implements IndexCallback, Closeable {
    private final NodeIndexOutput nodes;
    /**
     * Ids of nodes whose listings are still to come, with the next one to be written on top.
     */
    private final Stack<Integer> nodeIdStack = new Stack<>();
    /**
     * Ids of the nodes seen in the current listing, in listing order.
     */
    private final List<Integer> currentNodeIdList = new ArrayList<>();
    private State state = State.START;
    private UUID indexId = null;
    private static final long UNKNOWN_POSITION = -1;
    private long footerPosition = UNKNOWN_POSITION;
    private ExtraMapCache extraCache;

    private enum State {
        START,
        ENTRIES,
        FOOTER,
        END
    }

    public IndexRandomSupportCallback(NodeIndexOutput nodes) {
        Preconditions.checkNotNull(nodes, "nodes");
        this.nodes = nodes;
    }

    public IndexRandomAccessInfo getRandomAccessInfo() {
        Preconditions.checkState(state == State.END, "end state required");
        Preconditions.checkNotNull(indexId, "indexId");
        Preconditions.checkState(footerPosition != UNKNOWN_POSITION, "footer position unknown");
        Preconditions.checkNotNull(extraCache, "extraCache");
        return new IndexRandomAccessInfo(indexId, footerPosition, extraCache);
    }

    @Override
    public void header(IndexHeader header) throws IOException {
        Preconditions.checkState(state == State.START, "start state required");
        indexId = header.getIndexId();
        nodes.writeHeader(header.getIndexId());
        state = State.ENTRIES;
    }

    @Override
    public void node(long position, IndexNodeCommonEntry node, int nodeId) throws IOException {
        Preconditions.checkState(state == State.ENTRIES, "entry state required");
        Preconditions.checkArgument(nodeId != -1, "invalid node id");
        currentNodeIdList.add(nodeId);
    }

    @Override
    public void nodeListingStart(long position) throws IOException {
        Preconditions.checkState(state == State.ENTRIES, "entry state required");
        Preconditions.checkArgument(position != UNKNOWN_POSITION, "invalid position");

        // next the ids we have gathered by list order must now be added to stack for writing position
        for (int i = currentNodeIdList.size() - 1; i >= 0; i--) {
            nodeIdStack.add(currentNodeIdList.get(i));
        }
        // then cleared for next listing
        currentNodeIdList.clear();

        // writing the node stack in order will write the positions in listed order
        // because each reader node will be a node child from list order
        if (!nodeIdStack.empty()) {
            // The top-level listing finds the stack empty and writes nothing. Example: the top
            // level lists nodes 0 and 1, so the next start pushes 1 then 0 and writes its position
            // for 0. If node 0 lists node 2, the start after that pushes 2 above 1 and writes for
            // 2, so node 1 comes only after node 0's subtree.
            int nodeId = nodeIdStack.pop();
            nodes.writeNodeListingStart(nodeId, position);
        }
    }

    @Override
    public void footer(long position, IndexFooter footer, ExtraMapCache cache) throws IOException {
        Preconditions.checkState(state == State.ENTRIES, "entry state required");
        footerPosition = position;
        extraCache = cache;
        state = State.FOOTER;
    }

    @Override
    public void close() throws IOException {
        if (state == State.END) {
            return;
        }
        // The node index is closed before the state check, so it is released even when no footer
        // was seen; if closing throws, the state stays as it was and a later close tries again.
        nodes.close();

        // state verification and end state is set if nodes.close() succeeds
        //noinspection ConstantConditions
        Preconditions.checkState(state == State.FOOTER, "footer state required");
        state = State.END;
    }
}
