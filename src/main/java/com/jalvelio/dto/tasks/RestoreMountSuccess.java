/*
 * Final figures for one mount point after a restore: processed item, link and node counts, a size
 * and a total size, the matching skipped counts and size, warning and error counts, and an overall
 * count. All thirteen fields have a getter and setter, and equals and hashCode compare every one,
 * so two summaries are equal only when each value agrees.
 */
package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RestoreMountSuccess {
	/**
	 * The only reference field; equals and hashCode treat a null mount point as a value of its
	 * own, equal only to another null.
	 */
	@JsonProperty(required = true)
	@SuppressWarnings("unused")
	private String mountPoint;

	@JsonProperty(required = true)
	@SuppressWarnings("unused")
	private long itemCount;

	@JsonProperty(required = true)
	@SuppressWarnings("unused")
	private long linkCount;

	@JsonProperty(required = true)
	@SuppressWarnings("unused")
	private long nodeCount;

	/**
	 * size and totalSize are stored independently; nothing here relates one to the other or to the
	 * skipped total.
	 */
	@JsonProperty(required = true)
	@SuppressWarnings("unused")
	private long size;

	@JsonProperty(required = true)
	@SuppressWarnings("unused")
	private long totalSize;

	/**
	 * The skipped counters parallel itemCount, linkCount, nodeCount and totalSize; no code here
	 * adds them into the processed figures.
	 */
	@JsonProperty(required = true)
	@SuppressWarnings("unused")
	private long skippedItemCount;

	@JsonProperty(required = true)
	@SuppressWarnings("unused")
	private long skippedLinkCount;

	@JsonProperty(required = true)
	@SuppressWarnings("unused")
	private long skippedNodeCount;

	@JsonProperty(required = true)
	@SuppressWarnings("unused")
	private long skippedTotalSize;

	@JsonProperty(required = true)
	@SuppressWarnings("unused")
	private long warningCount;

	@JsonProperty(required = true)
	@SuppressWarnings("unused")
	private long errorCount;

	/**
	 * totalCount is set on its own and is not computed from the item, link and node counts.
	 */
	@JsonProperty(required = true)
	@SuppressWarnings("unused")
	private long totalCount;

	public String getMountPoint() {
		return mountPoint;
	}

	/**
	 * Setters assign without validation, so negative or inconsistent counts are kept as given.
	 */
	public void setMountPoint( String value ) {
		mountPoint = value;
	}

	public long getItemCount() {
		return itemCount;
	}

	public void setItemCount( long value ) {
		itemCount = value;
	}

	public long getLinkCount() {
		return linkCount;
	}

	public void setLinkCount( long value ) {
		linkCount = value;
	}

	public long getNodeCount() {
		return nodeCount;
	}

	public void setNodeCount( long value ) {
		nodeCount = value;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize( long value ) {
		totalSize = value;
	}

	public long getSize() {
		return size;
	}

	public void setSize( long value ) {
		size = value;
	}

	public long getSkippedItemCount() {
		return skippedItemCount;
	}

	public void setSkippedItemCount( long value ) {
		skippedItemCount = value;
	}

	public long getSkippedLinkCount() {
		return skippedLinkCount;
	}

	public void setSkippedLinkCount( long value ) {
		skippedLinkCount = value;
	}

	public long getSkippedNodeCount() {
		return skippedNodeCount;
	}

	public void setSkippedNodeCount( long value ) {
		skippedNodeCount = value;
	}

	public long getSkippedTotalSize() {
		return skippedTotalSize;
	}

	public void setSkippedTotalSize( long value ) {
		skippedTotalSize = value;
	}

	public long getWarningCount() {
		return warningCount;
	}

	public void setWarningCount( long value ) {
		warningCount = value;
	}

	public long getErrorCount() {
		return errorCount;
	}

	public void setErrorCount( long value ) {
		errorCount = value;
	}

	public long getTotalCount() {
		return totalCount;
	}

	public void setTotalCount( long value ) {
		totalCount = value;
	}

	@Override
	public boolean equals( Object o ) {
		if ( this == o ) return true;
		if ( o == null || getClass() != o.getClass() ) return false;

		RestoreMountSuccess that = (RestoreMountSuccess)o;

		// The twelve long fields are compared first, returning false at the first mismatch, and
		// the mount point is compared last.
		if ( itemCount != that.itemCount ) return false;
		if ( linkCount != that.linkCount ) return false;
		if ( nodeCount != that.nodeCount ) return false;
		if ( size != that.size ) return false;
		if ( totalSize != that.totalSize ) return false;
		if ( skippedItemCount != that.skippedItemCount ) return false;
		if ( skippedLinkCount != that.skippedLinkCount ) return false;
		if ( skippedNodeCount != that.skippedNodeCount ) return false;
		if ( skippedTotalSize != that.skippedTotalSize ) return false;
		if ( warningCount != that.warningCount ) return false;
		if ( errorCount != that.errorCount ) return false;
		if ( totalCount != that.totalCount ) return false;
		return mountPoint != null ? mountPoint.equals( that.mountPoint ) : that.mountPoint == null;

	}

	@Override
	public int hashCode() {
		// A null mount point seeds the hash with 0; each later long is folded as v ^ (v >>> 32)
		// and added after a multiply by 31.
		int result = mountPoint != null ? mountPoint.hashCode() : 0;
		result = 31*result + (int)( itemCount ^ ( itemCount>>>32 ) );
		result = 31*result + (int)( linkCount ^ ( linkCount>>>32 ) );
		result = 31*result + (int)( nodeCount ^ ( nodeCount>>>32 ) );
		result = 31*result + (int)( size ^ ( size>>>32 ) );
		result = 31*result + (int)( totalSize ^ ( totalSize>>>32 ) );
		result = 31*result + (int)( skippedItemCount ^ ( skippedItemCount>>>32 ) );
		result = 31*result + (int)( skippedLinkCount ^ ( skippedLinkCount>>>32 ) );
		result = 31*result + (int)( skippedNodeCount ^ ( skippedNodeCount>>>32 ) );
		result = 31*result + (int)( skippedTotalSize ^ ( skippedTotalSize>>>32 ) );
		result = 31*result + (int)( warningCount ^ ( warningCount>>>32 ) );
		result = 31*result + (int)( errorCount ^ ( errorCount>>>32 ) );
		// Because totalCount is folded last, its folded value is added directly: with every other
		// field 0 and a null mount point, totalCount = 7 gives a hash of 7.
		result = 31*result + (int)( totalCount ^ ( totalCount>>>32 ) );
		return result;
	}
}
