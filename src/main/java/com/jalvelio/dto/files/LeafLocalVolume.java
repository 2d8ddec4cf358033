package com.jalvelio.dto.files;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Optional;

/**
 * A local volume. The file system type, storage bus type and error are optional and left out of
 * the JSON when null.
 */
@JsonInclude(Include.NON_EMPTY)
public class LeafLocalVolume implements Leaf {

	/**
	 * NON_NULL overrides the class-level NON_EMPTY, so an empty name is still written.
	 */
	@JsonProperty(required = true)
	@JsonInclude(Include.NON_NULL)
	private final String name;

	/**
	 * Stored nullable but exposed as an Optional by its getter.
	 */
	@JsonProperty
	private final String fileSystemType;

	@JsonProperty
	private final String storageBusType;

	@JsonProperty
	private final Error error;

	/**
	 * Creates an instance of a {@link LeafLocalVolume}. See the member variable descriptions for a full description of the parameters.
	 */
	@JsonCreator
	public LeafLocalVolume(@JsonProperty(value = "name", required = true) final String name,
						   @JsonProperty(value = "fileSystemType") final String fileSystemType,
						   @JsonProperty(value = "storageBusType") final String storageBusType,
						   @JsonProperty(value = "error") final Error error)
	{
		// Also rejects an explicit JSON null, which required = true lets through.
		Preconditions.checkNotNull(name);

		this.name = name;
		this.fileSystemType = fileSystemType;
		this.storageBusType = storageBusType;
		this.error = error;
	}

	/**
	 * Returns the name of the local volume.
	 */
	@Override
	public String getName()
	{
		return name;
	}

	/**
	 * Returns the file system type of the volume (e.g. NTFS, ext4), if known.
	 */
	public Optional<String> getFileSystemType()
	{
		// Never null; empty when the type is unknown.
		return Optional.ofNullable(fileSystemType);
	}

	/**
	 * Returns the storage bus type of the volume (e.g. SATA, USB), if known.
	 */
	public Optional<String> getStorageBusType()
	{
		return Optional.ofNullable(storageBusType);
	}

	/**
	 * Returns an {@link Leaf.Error} if there was an error accessing the volume, else null.
	 */
	public Error getError()
	{
		return error;
	}

	@Override
	public void accept(LeafVisitor visitor)
	{
		visitor.visit(this);
	}

	@Override
	public String toString()
	{
		// Absent parts are left out; a volume named "data" with nothing else prints as
		// "LeafLocalVolume{name='data'}".
		return "LeafLocalVolume{" +
				"name='" + name + '\'' +
				(fileSystemType != null ? ", fileSystemType=" + fileSystemType : "") +
				(storageBusType != null ? ", storageBusType=" + storageBusType : "") +
				(error != null ? ", error=" + error : "") +
				'}';
	}

}
