/*
 * Holds six counters from the selection stage: total size, item, node and link counts, and warning
 * and error counts. Equality requires all six to match, and hashCode folds each one in order.
 */
package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RestoreMountSelectionProgress {
	/**
	 * All six are marked as required properties; an instance built in code starts with every
	 * counter at 0.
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

	@JsonProperty(required = true)
	@SuppressWarnings("unused")
	private long warningCount;

	@JsonProperty(required = true)
	@SuppressWarnings("unused")
	private long errorCount;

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

	/**
	 * Each pair of counters is compared with != and the method returns at the first difference, so
	 * the result is true only when all six agree.
	 */
	@Override
	public boolean equals( Object o ) {
		if ( this == o ) return true;
		if ( o == null || getClass() != o.getClass() ) return false;

		RestoreMountSelectionProgress that = (RestoreMountSelectionProgress)o;

		if ( totalSize != that.totalSize ) return false;
		if ( itemCount != that.itemCount ) return false;
		if ( nodeCount != that.nodeCount ) return false;
		if ( linkCount != that.linkCount ) return false;
		if ( warningCount != that.warningCount ) return false;
		return errorCount == that.errorCount;

	}

	/**
	 * Builds a 31-based polynomial over the folded counters, with overflow wrapping silently: with
	 * only errorCount = 1 the hash is 1, while with only totalSize = 1 it is 31^5 = 28629151,
	 * because totalSize is multiplied by 31 five times.
	 */
	@Override
	public int hashCode() {
		int result = (int)( totalSize ^ ( totalSize>>>32 ) );
		result = 31*result + (int)( itemCount ^ ( itemCount>>>32 ) );
		result = 31*result + (int)( nodeCount ^ ( nodeCount>>>32 ) );
		result = 31*result + (int)( linkCount ^ ( linkCount>>>32 ) );
		result = 31*result + (int)( warningCount ^ ( warningCount>>>32 ) );
		result = 31*result + (int)( errorCount ^ ( errorCount>>>32 ) );
		return result;
	}
}
