/*
 * Snapshot of execution progress: running size and counts for items, nodes and links, the same
 * four figures for what was skipped, warning and error totals, the entry being processed with its
 * position and size, and write and transfer totals. Each field is a plain mutable value with a
 * getter and setter, and equals and hashCode cover all sixteen fields, so two snapshots match only
 * when every figure agrees.
 */
package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RestoreMountExecutionProgress {
	/**
	 * All sixteen fields are annotated as required properties; when an object is built in code
	 * instead, unset longs stay 0 and the two strings stay null.
	 */
	@JsonProperty(required = true)
	@SuppressWarnings("unused")
	private long totalSize;

	@JsonProperty(required = true)
	@SuppressWarnings("unused")
	private long itemCount;

	@JsonProperty(required = true)
	@SuppressWarnings("unused")
	private long nodeCount;

	@JsonProperty(required = true)
	@SuppressWarnings("unused")
	private long linkCount;

	/**
	 * The skipped counters mirror totalSize, itemCount, nodeCount and linkCount field for field,
	 * one set for what was processed and one for what was skipped.
	 */
	@JsonProperty(required = true)
	@SuppressWarnings("unused")
	private long skippedTotalSize;

	@JsonProperty(required = true)
	@SuppressWarnings("unused")
	private long skippedItemCount;

	@JsonProperty(required = true)
	@SuppressWarnings("unused")
	private long skippedNodeCount;

	@JsonProperty(required = true)
	@SuppressWarnings("unused")
	private long skippedLinkCount;

	@JsonProperty(required = true)
	@SuppressWarnings("unused")
	private long warningCount;

	@JsonProperty(required = true)
	@SuppressWarnings("unused")
	private long errorCount;

	/**
	 * currentPath and currentName are the only reference fields, so they are the only ones equals
	 * and hashCode check for null.
	 */
	@JsonProperty(required = true)
	@SuppressWarnings("unused")
	private String currentPath;

	@JsonProperty(required = true)
	@SuppressWarnings("unused")
	private String currentName;

	/**
	 * currentPosition and currentSize belong with the entry named above; nothing here keeps the
	 * position within the size.
	 */
	@JsonProperty(required = true)
	@SuppressWarnings("unused")
	private long currentPosition;

	@JsonProperty(required = true)
	@SuppressWarnings("unused")
	private long currentSize;

	/**
	 * totalWritten and transferSize sit outside the count groups and are the last two values
	 * hashed.
	 */
	@JsonProperty(required = true)
	@SuppressWarnings("unused")
	private long totalWritten;

	@JsonProperty(required = true)
	@SuppressWarnings("unused")
	private long transferSize;

	public long getTotalWritten() {
		return totalWritten;
	}

	public void setTotalWritten( long totalWritten ) {
		this.totalWritten = totalWritten;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize( long value ) {
		this.totalSize = value;
	}

	public long getItemCount() {
		return itemCount;
	}

	public void setItemCount( long value ) {
		this.itemCount = value;
	}

	public long getNodeCount() {
		return nodeCount;
	}

	public void setNodeCount( long value ) {
		this.nodeCount = value;
	}

	public long getLinkCount() {
		return linkCount;
	}

	public void setLinkCount( long value ) {
		this.linkCount = value;
	}

	public long getSkippedTotalSize() {
		return skippedTotalSize;
	}

	public void setSkippedTotalSize( long value ) {
		this.skippedTotalSize = value;
	}

	public long getSkippedItemCount() {
		return skippedItemCount;
	}

	public void setSkippedItemCount( long value ) {
		this.skippedItemCount = value;
	}

	public long getSkippedNodeCount() {
		return skippedNodeCount;
	}

	public void setSkippedNodeCount( long value ) {
		this.skippedNodeCount = value;
	}

	public long getSkippedLinkCount() {
		return skippedLinkCount;
	}

	public void setSkippedLinkCount( long value ) {
		this.skippedLinkCount = value;
	}

	public long getWarningCount() {
		return warningCount;
	}

	public void setWarningCount( long value ) {
		this.warningCount = value;
	}

	public long getErrorCount() {
		return errorCount;
	}

	public void setErrorCount( long value ) {
		this.errorCount = value;
	}

	public String getCurrentPath() {
		return currentPath;
	}

	public void setCurrentPath( String value ) {
		this.currentPath = value;
	}

	public String getCurrentName() {
		return currentName;
	}

	public void setCurrentName( String value ) {
		this.currentName = value;
	}

	public long getCurrentPosition() {
		return currentPosition;
	}

	public void setCurrentPosition( long value ) {
		this.currentPosition = value;
	}

	public long getCurrentSize() {
		return currentSize;
	}

	public void setCurrentSize( long value ) {
		this.currentSize = value;
	}

	public long getTransferSize() {
		return transferSize;
	}

	public void setTransferSize( long value ) {
		this.transferSize = value;
	}

	/**
	 * Compares the fourteen long fields first, which is cheap, and the two strings only after all
	 * of them match.
	 */
	@Override
	public boolean equals( Object o ) {
		if ( this == o ) return true;
		if ( o == null || getClass() != o.getClass() ) return false;

		RestoreMountExecutionProgress that = (RestoreMountExecutionProgress)o;

		if ( totalSize != that.totalSize ) return false;
		if ( itemCount != that.itemCount ) return false;
		if ( nodeCount != that.nodeCount ) return false;
		if ( linkCount != that.linkCount ) return false;
		if ( skippedTotalSize != that.skippedTotalSize ) return false;
		if ( skippedItemCount != that.skippedItemCount ) return false;
		if ( skippedNodeCount != that.skippedNodeCount ) return false;
		if ( skippedLinkCount != that.skippedLinkCount ) return false;
		if ( warningCount != that.warningCount ) return false;
		if ( errorCount != that.errorCount ) return false;
		if ( currentPosition != that.currentPosition ) return false;
		if ( currentSize != that.currentSize ) return false;
		if ( totalWritten != that.totalWritten ) return false;
		if ( transferSize != that.transferSize ) return false;
		// A null path matches only a null path; otherwise String.equals decides, so equal text
		// held in different instances still counts as equal.
		if ( currentPath != null ? !currentPath.equals( that.currentPath ) : that.currentPath != null )
			return false;
		return currentName != null ? currentName.equals( that.currentName ) : that.currentName == null;

	}

	/**
	 * Must cover the same fields as equals so equal objects hash alike; a new field added to one
	 * belongs in the other too. The multiplications wrap silently on int overflow.
	 */
	@Override
	public int hashCode() {
		// Each long is folded to an int by XORing its high half into its low half, as
		// Long.hashCode does: 5 gives 5, 4294967296 (2^32) gives 1, and -1 gives 0.
		int result = (int)( totalSize ^ ( totalSize>>>32 ) );
		result = 31*result + (int)( itemCount ^ ( itemCount>>>32 ) );
		result = 31*result + (int)( nodeCount ^ ( nodeCount>>>32 ) );
		result = 31*result + (int)( linkCount ^ ( linkCount>>>32 ) );
		result = 31*result + (int)( skippedTotalSize ^ ( skippedTotalSize>>>32 ) );
		result = 31*result + (int)( skippedItemCount ^ ( skippedItemCount>>>32 ) );
		result = 31*result + (int)( skippedNodeCount ^ ( skippedNodeCount>>>32 ) );
		result = 31*result + (int)( skippedLinkCount ^ ( skippedLinkCount>>>32 ) );
		result = 31*result + (int)( warningCount ^ ( warningCount>>>32 ) );
		result = 31*result + (int)( errorCount ^ ( errorCount>>>32 ) );
		// Strings add 0 when null; their place in the chain differs from their order in equals,
		// which changes the hash values but not correctness.
		result = 31*result + ( currentPath != null ? currentPath.hashCode() : 0 );
		result = 31*result + ( currentName != null ? currentName.hashCode() : 0 );
		result = 31*result + (int)( currentPosition ^ ( currentPosition>>>32 ) );
		result = 31*result + (int)( currentSize ^ ( currentSize>>>32 ) );
		result = 31*result + (int)( totalWritten ^ ( totalWritten>>>32 ) );
		result = 31*result + (int)( transferSize ^ ( transferSize>>>32 ) );
		return result;
	}
}
