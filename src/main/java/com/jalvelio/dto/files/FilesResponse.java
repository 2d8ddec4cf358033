package com.jalvelio.dto.files;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

/**
 * Answer to a {@link FilesRequest} or {@link BackupFilesRequest}: the chain of nodes from the root
 * down to the requested node, whose children are the listed leaves.
 */
public class FilesResponse {

	@JsonProperty(required = true)
	private final Node node;

	/**
	 * Creates an instance of a {@link FilesResponse}.
	 */
	@JsonCreator
	public FilesResponse(@JsonProperty(value = "node", required = true) final Node node)
	{
		// Also rejects an explicit JSON null, which required = true lets through.
		Preconditions.checkNotNull(node);

		this.node = node;
	}

	/**
	 * Returns the root node of the answer.
	 */
	public Node getNode()
	{
		return node;
	}

	/**
	 * equals is not overridden, so responses compare by identity.
	 */
	@Override
	public String toString()
	{
		return "FilesResponse{node=" + node + '}';
	}

}
