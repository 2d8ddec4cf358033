/*
 * Holds the type-specific detail lines reported for a filesystem, with one subclass per supported
 * type, each wrapping an immutable list of strings. Jackson picks the subclass from a "type"
 * property in the JSON: "ext4", "xfs" or "vfat". Equality requires the same subclass and equal
 * lists, so identical lines under different types are not equal.
 */
package com.jalvelio.service.fsr.linux.meta;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Filesystem-type specific detail.
 * 
 * There is a subclass for every supported filesystem type.
 * Each class overrides toString() and implements a symmetric
 * equals() and hashCode().
 */
@JsonTypeInfo(
		use = JsonTypeInfo.Id.NAME,
		property = "type")
@JsonSubTypes({
		// E.g. {"type":"xfs","detail":["a","b"]} reads as an Xfs whose getDetail returns [a, b].
		@JsonSubTypes.Type(value = FilesystemDetail.Ext4.class, name = "ext4"),
		@JsonSubTypes.Type(value = FilesystemDetail.Xfs.class, name = "xfs"),
		@JsonSubTypes.Type(value = FilesystemDetail.Vfat.class, name = "vfat")
})
public abstract class FilesystemDetail {
	
	public static class Ext4 extends FilesystemDetail {
		private final List<String> detail;
	
		public Ext4(@JsonProperty(value="detail") List<String> detail) {
			// A missing detail becomes an empty list. The copy detaches the value from the
			// caller's list, and ImmutableList.copyOf throws NullPointerException on a null
			// element.
			this.detail = (detail != null) ? ImmutableList.copyOf(detail) : Collections.emptyList();
		}
		
		public List<String> getDetail() {
			return detail;
		}
		
		@Override
		public String toString() {
			// Lines are joined with newlines, so the output spans several lines when there is more
			// than one entry.
			return "Ext4{" +
					"detail=" + String.join("\n", detail) +
					"}";
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null || getClass() != obj.getClass())
				return false;
			Ext4 that = (Ext4)obj;
			return this.detail.equals(that.detail);
		}
		
		@Override
		public int hashCode() {
			return Objects.hash(detail);
		}
	}
	
	public static class Xfs extends FilesystemDetail {
		private final List<String> detail;
	
		public Xfs(@JsonProperty(value="detail") List<String> detail) {
			// Same null handling and copying as Ext4.
			this.detail = (detail != null) ? ImmutableList.copyOf(detail) : Collections.emptyList();
		}
		
		public List<String> getDetail() {
			return detail;
		}
		
		@Override
		public String toString() {
			return "Xfs{" +
					"detail=" + String.join("\n", detail) +
					"}";
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null || getClass() != obj.getClass())
				return false;
			Xfs that = (Xfs)obj;
			return this.detail.equals(that.detail);
		}
		
		@Override
		public int hashCode() {
			return Objects.hash(detail);
		}
	}
	
	public static class Vfat extends FilesystemDetail {
		private final List<String> detail;
	
		public Vfat(@JsonProperty(value="detail") List<String> detail) {
			// Same null handling and copying as Ext4.
			this.detail = (detail != null) ? ImmutableList.copyOf(detail) : Collections.emptyList();
		}
		
		public List<String> getDetail() {
			return detail;
		}
		
		@Override
		public String toString() {
			return "Vfat{" +
					"detail=" + String.join("\n", detail) +
					"}";
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null || getClass() != obj.getClass())
				return false;
			Vfat that = (Vfat)obj;
			return this.detail.equals(that.detail);
		}
		
		@Override
		public int hashCode() {
			return Objects.hash(detail);
		}
	}
}
