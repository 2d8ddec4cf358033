/*
 * Writes a fixed-layout lookup from node id to node-listing start position: a 28-byte header, then
 * one 8-byte long per node id at HEADER_SIZE + nodeId * 8. Positions are gathered in blocks of
 * 8192 ids. A block is written and its array dropped as soon as every slot is set, and close
 * writes the last partial block. Zero marks an unset slot, so a position of zero is rejected.
 * writeHeader is independent of the blocks and writes at offset 0.
 */
package com.jalvelio.indexio;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.collect.Lists.newArrayListWithCapacity;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.UUID;

public class NodeIndexOutput implements Closeable {
  static final long MAGIC = 4698742385806023178L;
  static final int VERSION = 1;
  /**
   * Magic (8 bytes) plus version (4) plus the index UUID as two longs (16), giving 28.
   */
  static final int HEADER_SIZE = 8 + 4 + 2 * 8;

  private final static int BLOCK_SIZE = 8192;
  private final static long UNSET_VALUE = 0L;
  /**
   * 65536 bytes, exactly one full block of 8192 longs, reused for every write.
   */
  private final ByteBuffer buffer = ByteBuffer.allocate(BLOCK_SIZE * 8);
  private final NodeIndexDataOutput output;
  private final ArrayList<Block> blocks;
  private int capacity;

  public NodeIndexOutput(NodeIndexDataOutput output) {
    checkNotNull(output, "output");
    this.output = output;
    blocks = newArrayListWithCapacity(BLOCK_SIZE);
    capacity = blocks.size() / BLOCK_SIZE;
  }

  /**
   * Holds the positions for node ids offset to offset + capacity - 1; count tracks how many slots
   * are set.
   */
  private static class Block {
    private final int offset;
    private long[] values;
    private int count;

    private Block(int offset, int capacity) {
      this.offset = offset;
      values = new long[capacity];
    }

    /**
     * Rejects a second value for the same id and returns true once the last free slot is filled.
     */
    public boolean put(int nodeId, long nodeListingPosition) {
      if (values == null) {
        throw new IllegalStateException("value already set");
      }
      long old = values[nodeId - offset];
      if (old != UNSET_VALUE) {
        throw new IllegalStateException("value already set");
      }
      values[nodeId - offset] = nodeListingPosition;
      count++;
      return count == values.length;
    }

    public long get(int nodeId) {
      return values[nodeId - offset];
    }

    /**
     * Drops the array after the block is written; any later put on this block throws.
     */
    public void release() {
      values = null;
    }

  }

  /**
   * Writes values[0..count) as consecutive longs starting at the file slot of the block's first
   * id.
   */
  private void writeBlock(int offset, int count, long[] values) throws IOException {
    buffer.clear();
    for (int i = 0; i < count; i++) {
      buffer.putLong(values[i]);
    }
    buffer.flip();

    // For example, the block at offset 8192 is written at 28 + 8192 * 8 = 65564.
    output.writeBlock(HEADER_SIZE + (long) offset * 8, buffer);
  }

  public void writeHeader(UUID indexId) throws IOException {
    buffer.clear();
    buffer.putLong(MAGIC);
    buffer.putInt(VERSION);
    buffer.putLong(indexId.getMostSignificantBits());
    buffer.putLong(indexId.getLeastSignificantBits());
    buffer.flip();
    output.writeBlock(0, buffer);
  }

  public void writeNodeListingStart(int nodeId, long nodeListingStartPosition) throws IOException {
    checkArgument(nodeListingStartPosition != UNSET_VALUE, "zero not allowed");
    if (nodeId >= capacity) {
      blocks.ensureCapacity(blocks.size() * 2);
      capacity *= 2;
    }

    // For example, nodeId 9000 falls in block 1, which starts at id 8192, slot 808.
    int blockIndex = nodeId / BLOCK_SIZE;
    // Pads the list with null placeholders so blocks.get(blockIndex) is valid for ids that skip
    // ahead.
    for (int i = blocks.size(); i <= blockIndex; i++) {
      blocks.add(null);
    }
    Block block = blocks.get(blockIndex);
    if (block == null) {
      block = new Block(blockIndex * BLOCK_SIZE, BLOCK_SIZE);
      blocks.set(blockIndex, block);
    }

    // A full block goes to disk immediately, so only partly filled blocks stay in memory.
    if (block.put(nodeId, nodeListingStartPosition)) {
      writeBlock(block.offset, block.count, block.values);
      block.release();
    }

  }

  /**
   * Checks that the non-null blocks form a prefix of the list with all but the last full, then
   * writes the last block unless it was already released; the output is closed even if a check
   * fails.
   */
  @Override
  public void close() throws IOException {
    try {
      Block lastBlock = null;
      for (int i = 0; i < blocks.size(); i++) {
        Block block = blocks.get(i);
        if (block == null) {
          for (int j = i + 1; j < blocks.size(); j++) {
            checkState(blocks.get(j) == null);
          }
          break;
        }
        if (lastBlock == null) {
          // first block
        } else {
          // every block before the last one must be full
          checkState(lastBlock.count == BLOCK_SIZE);
        }
        lastBlock = block;
      }
      if (lastBlock == null) {
        // no blocks
        return;
      }
      if (lastBlock.values == null) {
        // already written and released
        return;
      }
      writeBlock(lastBlock.offset, lastBlock.count, lastBlock.values);
      lastBlock.release();
    } finally {
      output.close();
    }
  }

}
