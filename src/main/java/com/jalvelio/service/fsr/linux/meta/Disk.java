package com.jalvelio.service.fsr.linux.meta;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.talrotro.shared.util.ToStringUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Represents a disk that is backed up: its device name, its geometry (size, logical
 * and physical sector sizes), the type of the partition table detected on it and the
 * partition table data.
 */
public class Disk {
	
	public enum PartitionTableType {
		NONE, MBR, GPT, SFDISK
	}
	
	/**
	 * Holds a byte block and its offset. The array is copied on the way in and on the way out, so
	 * callers never share the stored bytes.
	 */
	public static class Data {
		private final long offset;
		private final byte[] data;
		
		public Data(@JsonProperty("offset") long offset, @JsonProperty("data") byte[] data) {
			this.offset = offset;
			// A null array is rejected with NullPointerException before the copy is made.
			this.data = Arrays.copyOf(Preconditions.checkNotNull(data), data.length);
		}
		
		public long getOffset() {
			return offset;
		}
		
		@JsonIgnore
		public int getLength() {
			return data.length;
		}
		
		public byte[] getData() {
			return Arrays.copyOf(data, data.length);
		}
		
		public String toString() {
			return "Data{" + 
				"offset=" + offset +
				", length=" + data.length +
				", data=" + ToStringUtil.toStringOrHex(data, 64, StandardCharsets.US_ASCII) +
				"}";
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null || getClass() != obj.getClass())
				return false;
			Data that = (Data)obj;
			return (this.offset == that.offset) &&
					Arrays.equals(this.data, that.data);
		}
		
		@Override
		public int hashCode() {
    		// Puts the array contents into the hash, matching equals, which compares the bytes by
    		// content and not by reference.
    		int result = Objects.hash(offset);
    		result = 31 * result + Arrays.hashCode(data);
    		return result;
    	}
		
		@JsonIgnore
		public boolean isZeroed() {
			for (byte b : data) {
				if (b != (byte)0)
					return false;
			}
			return true;
		}
	}
	
	private final String device;
	private final long size;
	@JsonProperty(value = "logical_sector_size")
	private final int logicalSectorSize;
	@JsonProperty(value = "physical_sector_size")
	private final int physicalSectorSize;
	@JsonProperty(value = "partition_table_type")
	private final PartitionTableType partitionTableType;
	@JsonProperty(value="partition_table_data")
	private final List<Data> partitionTableData;
	
	@JsonCreator
	public Disk(
			@JsonProperty("device") String device, 
			@JsonProperty("size") long size,
			@JsonProperty("logical_sector_size") int logicalSectorSize,
			@JsonProperty("physical_sector_size") int physicalSectorSize,
			@JsonProperty("partition_table_type") PartitionTableType partitionTableType,
			@JsonProperty("partition_table_data") List<Data> partitionTableData) {
		// A null device becomes "", so equals and hashCode can read device without a null check.
		this.device = Strings.nullToEmpty(device);
		this.size = size;
		this.logicalSectorSize = logicalSectorSize;
		this.physicalSectorSize = physicalSectorSize;
		// The missing JSON fields default to NONE and an empty list, so the getters never return
		// null.
		this.partitionTableType = (null == partitionTableType) ? PartitionTableType.NONE : partitionTableType;
		// The list is wrapped, not copied, so later changes made through the caller's list still
		// show up here.
		this.partitionTableData = (null == partitionTableData) ? Collections.emptyList() :
				Collections.unmodifiableList(partitionTableData);
	}

	/**
	 * Get the device name.
	 * 
	 * @return The name of the device, or an empty string if none was given.
	 */
	public String getDevice() {
		return device;
	}

	/**
	 * Get the disk size in bytes.
	 * 
	 * @return The disk capacity/size in bytes.
	 */
	public long getSize() {
		return size;
	}

	/**
	 * @return size, in bytes, of a single logical sector
	 */
	public int getLogicalSectorSize() {
		return logicalSectorSize;
	}

	/**
	 * @return size, in bytes, of a single physical sector
	 */
	public int getPhysicalSectorSize() {
		return physicalSectorSize;
	}

	/**
	 * @return the {@link PartitionTableType type} of a partition table detected on this device
	 */
	public PartitionTableType getPartitionTableType() {
		return partitionTableType;
	}

	/**
	 * @return partition table data
     */
	public List<Data> getPartitionTableData() {
		return partitionTableData;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Disk disk = (Disk)o;
		return size == disk.size &&
				logicalSectorSize == disk.logicalSectorSize &&
				physicalSectorSize == disk.physicalSectorSize &&
				device.equals(disk.device) &&
				partitionTableType == disk.partitionTableType &&
				partitionTableData.equals(disk.partitionTableData);
	}

	@Override
	public int hashCode() {
		return Objects.hash(device, size, logicalSectorSize, physicalSectorSize, partitionTableType, partitionTableData);
	}

	@Override
	public String toString() {
		return "Disk{" +
				"device='" + device + '\'' +
				", size=" + size +
				", logicalSectorSize=" + logicalSectorSize +
				", physicalSectorSize=" + physicalSectorSize +
				", partitionTableType=" + partitionTableType +
				", partitionTableData=" + partitionTableData +
				'}';
	}
}
