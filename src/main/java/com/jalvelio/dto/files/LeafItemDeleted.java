package com.jalvelio.dto.files;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A placeholder for items that were deleted from a folder. Deleted items carry no name, times or
 * size; only an error, if any, is sent.
 */
@JsonInclude(Include.NON_EMPTY)
public class LeafItemDeleted implements Leaf {

	@JsonProperty
	private final Error error;

	/**
	 * Creates an instance of a {@link LeafItemDeleted}.
	 */
	@JsonCreator
	public LeafItemDeleted(@JsonProperty(value = "error") final Error error)
	{
		// A null error is omitted, so a placeholder without error serializes as just
		// {"type":"deleted"}.
		this.error = error;
	}

	/**
	 * Deleted items have no name: the empty string.
	 */
	@Override
	@JsonIgnore
	public String getName()
	{
		// @JsonIgnore keeps this empty name out of the JSON; "name" is never written for deleted
		// items.
		return "";
	}

	/**
	 * Returns an {@link Leaf.Error} if there was an error reading the deleted items, else null.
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
		// Prints "LeafItemDeleted{}" when there is no error.
		return "LeafItemDeleted{" + (error != null ? "error=" + error : "") + '}';
	}

}
