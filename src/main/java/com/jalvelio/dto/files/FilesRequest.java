package com.jalvelio.dto.files;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

/**
 * Request for the children of a node of a live file system, which is named by its path elements.
 * A leading empty element marks a rooted path.
 */
public class FilesRequest {

	/**
	 * Never null. The empty array names the roots; for example {"", "home"} is a rooted path.
	 */
	private final String[] path;

	/**
	 * Creates an instance of a {@link FilesRequest}. The UI leaves an empty path (the roots) out of
	 * its JSON, so a missing path is the empty one.
	 */
	@JsonCreator
	public FilesRequest(@JsonProperty("path") final String[] path)
	{
		// Cloned so that later changes to the caller's array cannot alter the request.
		this.path = path == null ? new String[0] : path.clone();
	}

	/**
	 * Returns the path elements of the node whose children are requested.
	 */
	public String[] getPath()
	{
		// A copy, so changes by the caller never reach the request's own array.
		return path.clone();
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		return Arrays.equals(path, ((FilesRequest) o).path);
	}

	@Override
	public int hashCode()
	{
		// Hashed by content, consistent with equals; a missing path and an explicit empty array
		// give equal requests.
		return Arrays.hashCode(path);
	}

	@Override
	public String toString()
	{
		return "FilesRequest{path=" + Arrays.toString(path) + '}';
	}

}
