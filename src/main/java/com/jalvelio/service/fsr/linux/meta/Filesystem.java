/*
 * Describes one filesystem by its device, mount point and type, with optional filesystem and
 * partition labels and UUIDs and an optional type-specific FilesystemDetail. Jackson builds it
 * through the annotated constructor from snake_case properties, and the same names are used when
 * it is written out. Equality and hashing cover every field.
 */
package com.jalvelio.service.fsr.linux.meta;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import jakarta.annotation.Nonnull;

import java.util.Objects;

public class Filesystem {
	
	private final String device;
	/**
	 * These field annotations give the getter-backed properties the same snake_case names the
	 * constructor reads, so a written value can be read back.
	 */
	@JsonProperty(value = "mount_point")
	private final String mountPoint;
	private final String type;
	@JsonProperty(value = "filesystem_label")
	private final String label;
	@JsonProperty(value = "filesystem_uuid")
	private final String uuid;
	@JsonProperty(value = "partition_label")
	private final String partLabel;
	@JsonProperty(value = "partition_uuid")
	private final String partUuid;
	private final FilesystemDetail detail;
	
	/**
	 * device, mount point and type are required.
	 */
	@JsonCreator
	public Filesystem(
			@Nonnull @JsonProperty(value="device", required = true) String device,
			@Nonnull @JsonProperty(value="mount_point", required = true) String mountPoint,
			@Nonnull @JsonProperty(value="type", required = true) String type,
			@JsonProperty(value="filesystem_label") String label,
			@JsonProperty(value="filesystem_uuid") String uuid,
			@JsonProperty(value="partition_label") String partLabel,
			@JsonProperty(value="partition_uuid") String partUuid,
			@JsonProperty(value="detail") FilesystemDetail detail) {
		// A null device, mount point or type fails here with NullPointerException, so these three
		// are never null afterwards.
		this.device = Preconditions.checkNotNull(device);
		this.mountPoint = Preconditions.checkNotNull(mountPoint);
		this.type = Preconditions.checkNotNull(type);
		// The four optional strings and detail stay null when absent.
		this.label = label;
		this.uuid = uuid;
		this.partLabel = partLabel;
		this.partUuid = partUuid;
		this.detail = detail;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Filesystem that = (Filesystem)obj;
		// Required fields are compared with equals directly, since they cannot be null. Optional
		// ones go through Objects.equals, which treats two nulls as equal.
		return this.device.equals(that.device) &&
				this.mountPoint.equals(that.mountPoint) &&
				this.type.equals(that.type) &&
				Objects.equals(this.label, that.label) &&
				Objects.equals(this.uuid, that.uuid) &&
				Objects.equals(this.partLabel, that.partLabel) &&
				Objects.equals(this.partUuid, that.partUuid) &&
				Objects.equals(this.detail, that.detail);
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(device, mountPoint, type, label, uuid, partLabel, partUuid, detail);
	}
	
	public String getDevice() {
		return device;
	}

	public String getMountPoint() {
		return mountPoint;
	}

	public String getType() {
		return type;
	}
	
	public String getLabel() {
		return label;
	}
	
	public String getUuid() {
		return uuid;
	}
	
	public String getPartLabel() {
		return partLabel;
	}
	
	public String getPartUuid() {
		return partUuid;
	}

	/**
	 * Null when no detail was given; otherwise one of the FilesystemDetail subclasses.
	 */
	public FilesystemDetail getDetail() {
		return detail;
	}

	public String toString() {
		// Absent optional fields print as 'null' inside quotes.
		return "Filesystem{" +
				"device='" + device + '\'' +
				", mountPoint='" + mountPoint + '\'' +
				", type='" + type + '\'' +
				", label='" + label + '\'' +
				", uuid='" + uuid + '\'' +
				", partLabel='" + partLabel + '\'' +
				", partUuid='" + partUuid + '\'' +
				", detail='" + detail + '\'' +
				'}';
	}
}
