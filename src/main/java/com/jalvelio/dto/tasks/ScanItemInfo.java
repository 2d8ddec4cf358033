/*
 * Describes one scanned item as a JSON object with four fields that Jackson requires: the path as
 * an array of segments, its size, and its modification and access instants. Equality and hashing
 * cover all four fields and compare the path element by element.
 */
package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.time.Instant;
import java.util.Arrays;

public class ScanItemInfo {
	@JsonProperty(required = true)
	private String[] path;
	@JsonProperty(required = true)
	private long size;
	@JsonProperty(required = true)
	private Instant dateModified;
	@JsonProperty(required = true)
	private Instant dateAccessed;
	
	/**
	 * Returns the live array, so changing an element also changes this object's equality and hash.
	 */
	public @SuppressFBWarnings("EI_EXPOSE_REP") String[] getPath() {
		return path;
	}
	public @SuppressFBWarnings("EI_EXPOSE_REP2") void setPath(String[] path) {
		this.path = path;
	}
	public long getSize() {
		return size;
	}
	public void setSize(long value) {
		this.size = value;
	}
	public Instant getDateModified() {
		return dateModified;
	}
	public void setDateModified(Instant value) {
		this.dateModified = value;
	}
	public Instant getDateAccessed() {
		return dateAccessed;
	}
	public void setDateAccessed(Instant value) {
		this.dateAccessed = value;
	}
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		
		ScanItemInfo that = (ScanItemInfo) o;
		
		if (size != that.size) {
			return false;
		}
		if (!Arrays.equals(path, that.path)) {
			return false;
		}
		// Both instants are dereferenced directly, so equals and hashCode need them set.
		if (!dateModified.equals(that.dateModified)) {
			return false;
		}
		return dateAccessed.equals(that.dateAccessed);
	}
	
	@Override
	public int hashCode() {
		int result = Arrays.hashCode(path);
		// Folds the long into an int by XORing its high and low halves. For example, size
		// 4294967301 has high half 1 and low half 5, giving 4.
		result = 31 * result + (int) (size ^ (size >>> 32));
		result = 31 * result + dateModified.hashCode();
		result = 31 * result + dateAccessed.hashCode();
		return result;
	}
}
