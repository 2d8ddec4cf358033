package com.jalvelio.dto.files;

import com.jalvelio.dto.tasks.BackupType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Objects;
import java.util.OptionalInt;

/**
 * Request for the children of a node within one backup. The node is named by its path elements
 * and, where known, by its id in the backup; the backup is named by its type and location path
 * (its date travels in the URL).
 */
@JsonInclude(Include.NON_EMPTY)
public class BackupFilesRequest {

	/**
	 * Never null after construction. An empty value is left out of the JSON by NON_EMPTY and reads
	 * back as empty.
	 */
	@JsonProperty
	private final OptionalInt id;

	@JsonProperty
	private final String[] path;

	@JsonProperty(required = true)
	private final BackupType backupType;

	@JsonProperty(required = true)
	private final String backupPath;

	/**
	 * Creates an instance of a {@link BackupFilesRequest}. See the member variable descriptions for a full description of the parameters.
	 */
	@JsonCreator
	public BackupFilesRequest(@JsonProperty(value = "id") final OptionalInt id,
							  @JsonProperty(value = "path") final String[] path,
							  @JsonProperty(value = "backupType", required = true) final BackupType backupType,
							  @JsonProperty(value = "backupPath", required = true) final String backupPath)
	{
		// required = true only rejects a missing property. These checks also reject an explicit
		// null and throw NullPointerException.
		Preconditions.checkNotNull(backupType);
		Preconditions.checkNotNull(backupPath);

		// Normalized so that equals and hashCode can call id directly without a null check.
		this.id = id == null ? OptionalInt.empty() : id;
		this.path = path == null ? new String[0] : path.clone(); // the root's empty path is not written
		this.backupType = backupType;
		this.backupPath = backupPath;
	}

	/**
	 * Returns the id of the node in the backup, absent when not known.
	 */
	public OptionalInt getId()
	{
		return id;
	}

	/**
	 * Returns the path elements of the node whose children are requested.
	 */
	public String[] getPath()
	{
		// A copy, so changes by the caller never reach the request's own array.
		return path.clone();
	}

	public BackupType getBackupType()
	{
		return backupType;
	}

	public String getBackupPath()
	{
		return backupPath;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		BackupFilesRequest that = (BackupFilesRequest) o;
		// equals is called directly on id and backupPath, which is fine because the constructor
		// guarantees neither is null.
		return id.equals(that.id) && Arrays.equals(path, that.path) && backupType == that.backupType
				&& backupPath.equals(that.backupPath);
	}

	@Override
	public int hashCode()
	{
		// The array is hashed by content to match Arrays.equals; passing it to Objects.hash would
		// hash it by identity.
		return 31 * Objects.hash(id, backupType, backupPath) + Arrays.hashCode(path);
	}

	@Override
	public String toString()
	{
		return "BackupFilesRequest{" +
				"id=" + id +
				", path=" + Arrays.toString(path) +
				", backupType=" + backupType +
				", backupPath='" + backupPath + '\'' +
				'}';
	}

}
