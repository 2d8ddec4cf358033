/*
 * Holds the final totals for one mount after a size calculation: item, link and node counts plus
 * total size. Jackson requires all four, and equality and hashing cover those four values.
 */
package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SizeCalcMountSuccess {
	@JsonProperty(required = true)
	private long itemCount;
	@JsonProperty(required = true)
	private long linkCount;
	@JsonProperty(required = true)
	private long nodeCount;
	@JsonProperty(required = true)
	private long totalSize;
	
	public long getItemCount() {
		return itemCount;
	}
	public void setItemCount(long value) {
		this.itemCount = value;
	}
	public long getLinkCount() {
		return linkCount;
	}
	public void setLinkCount(long value) {
		this.linkCount = value;
	}
	public long getNodeCount() {
		return nodeCount;
	}
	public void setNodeCount(long value) {
		this.nodeCount = value;
	}
	public long getTotalSize() {
		return totalSize;
	}
	public void setTotalSize(long value) {
		this.totalSize = value;
	}
	/**
	 * Only primitives are compared, so this works on a freshly built instance with nothing set.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		
		SizeCalcMountSuccess that = (SizeCalcMountSuccess) o;
		
		if (itemCount != that.itemCount) {
			return false;
		}
		if (linkCount != that.linkCount) {
			return false;
		}
		if (nodeCount != that.nodeCount) {
			return false;
		}
		return totalSize == that.totalSize;
	}
	
	@Override
	public int hashCode() {
		// Folds the fields in order with a multiplier of 31. For example, itemCount 1 and the rest
		// 0 gives 1, then 31, 961 and finally 29791.
		int result = (int) (itemCount ^ (itemCount >>> 32));
		result = 31 * result + (int) (linkCount ^ (linkCount >>> 32));
		result = 31 * result + (int) (nodeCount ^ (nodeCount >>> 32));
		result = 31 * result + (int) (totalSize ^ (totalSize >>> 32));
		return result;
	}
}
