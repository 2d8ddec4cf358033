/*
 * Immutable value pair of a block index and a block count, compared by value.
 */
package com.jalvelio.scan;

public class ItemRecallInfo {
	private final int blockIndex;
	private final int blockCount;

	/**
	 * No range checks are made; negative or zero values are stored as given.
	 */
	public ItemRecallInfo(int blockIndex, int blockCount) {
		this.blockIndex = blockIndex;
		this.blockCount = blockCount;
	}

	public int getBlockIndex() {
		return blockIndex;
	}

	public int getBlockCount() {
		return blockCount;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ItemRecallInfo that = (ItemRecallInfo) o;

		if (blockIndex != that.blockIndex) return false;
		return blockCount == that.blockCount;

	}

	@Override
	public int hashCode() {
		// Standard 31-multiplier hash: index 2 and count 5 give 31*2+5 = 67, consistent with
		// equals, which compares both fields.
		int result = blockIndex;
		result = 31 * result + blockCount;
		return result;
	}

	@Override
	public String toString() {
		return "ItemRecallInfo{" +
				       "blockIndex=" + blockIndex +
				       ", blockCount=" + blockCount +
				       '}';
	}
}
