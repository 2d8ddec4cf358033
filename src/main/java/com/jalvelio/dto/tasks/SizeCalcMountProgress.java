/*
 * Holds the size-calculation progress of one mount point: its status, the last path reached, and
 * running totals of size, items, nodes, links and errors. Jackson requires every field except
 * lastPath. The class is a plain mutable bean whose equals and hashCode cover all nine fields.
 */
package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SizeCalcMountProgress {
	@JsonProperty(required = true)
	private TaskStatusType status;
	@JsonProperty(required = true)
	private String mountPoint;
	/**
	 * Optional in JSON and may stay null; equals and hashCode handle null explicitly.
	 */
	private String lastPath;
	@JsonProperty(required = true)
	private long totalSize;
	@JsonProperty(required = true)
	private long itemCount;
	@JsonProperty(required = true)
	private long nodeCount;
	@JsonProperty(required = true)
	private long linkCount;
	@JsonProperty(required = true)
	private long errorCount;
	
	public TaskStatusType getStatus() {
		return status;
	}
	public void setStatus(TaskStatusType value) {
		this.status = value;
	}
	public String getMountPoint() {
		return mountPoint;
	}
	public void setMountPoint(String value) {
		this.mountPoint = value;
	}
	public String getLastPath() {
		return lastPath;
	}
	public void setLastPath(String value) {
		this.lastPath = value;
	}
	public long getTotalSize() {
		return totalSize;
	}
	public void setTotalSize(long value) {
		this.totalSize = value;
	}
	public long getItemCount() {
		return itemCount;
	}
	public void setItemCount(long value) {
		this.itemCount = value;
	}
	public long getNodeCount() {
		return nodeCount;
	}
	public void setNodeCount(long value) {
		this.nodeCount = value;
	}
	public long getLinkCount() {
		return linkCount;
	}
	public void setLinkCount(long value) {
		this.linkCount = value;
	}
	public long getErrorCount() {
		return errorCount;
	}
	public void setErrorCount(long value) {
		this.errorCount = value;
	}
	/**
	 * The long counters are compared first. Status is an enum, so an identity comparison is
	 * enough, while mountPoint is dereferenced and must be set.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		
		SizeCalcMountProgress that = (SizeCalcMountProgress) o;
		
		if (totalSize != that.totalSize) {
			return false;
		}
		if (itemCount != that.itemCount) {
			return false;
		}
		if (nodeCount != that.nodeCount) {
			return false;
		}
		if (linkCount != that.linkCount) {
			return false;
		}
		if (errorCount != that.errorCount) {
			return false;
		}
		if (status != that.status) {
			return false;
		}
		if (!mountPoint.equals(that.mountPoint)) {
			return false;
		}
		// Two null lastPath values count as equal, and a null never equals a non-null.
		return lastPath != null ? lastPath.equals(that.lastPath) : that.lastPath == null;
	}
	
	@Override
	public int hashCode() {
		// Needs status and mountPoint non-null. The enum hash is identity-based, so the result can
		// differ between JVM runs and suits only in-memory use.
		int result = status.hashCode();
		result = 31 * result + mountPoint.hashCode();
		// A null lastPath contributes 0 before the next multiply by 31.
		result = 31 * result + (lastPath != null ? lastPath.hashCode() : 0);
		result = 31 * result + (int) (totalSize ^ (totalSize >>> 32));
		result = 31 * result + (int) (itemCount ^ (itemCount >>> 32));
		result = 31 * result + (int) (nodeCount ^ (nodeCount >>> 32));
		result = 31 * result + (int) (linkCount ^ (linkCount >>> 32));
		result = 31 * result + (int) (errorCount ^ (errorCount >>> 32));
		return result;
	}
}
