package com.jalvelio.dto.files;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

/**
 * Only a non-null name and an optional error are kept, so an error-free volume serialises as its
 * name alone.
 */
@JsonInclude(Include.NON_EMPTY)
public class LeafSpecialVolume implements Leaf {

	@JsonProperty(required = true)
	@JsonInclude(Include.NON_NULL)
	private final String name;

	@JsonProperty
	private final Error error;

	/**
	 * Creates an instance of a {@link LeafSpecialVolume}. See the member variable descriptions for a full description of the parameters.
	 */
	@JsonCreator
	public LeafSpecialVolume(@JsonProperty(value = "name", required = true) final String name,
							@JsonProperty(value = "error") final Error error)
	{
		// Throws NullPointerException on a null name, so every instance has a name.
		Preconditions.checkNotNull(name);

		this.name = name;
		this.error = error;
	}

	/**
	 * Returns the name of the special volume.
	 */
	@Override
	public String getName()
	{
		return name;
	}

	/**
	 * Returns an {@link Error} if there was an error accessing the special volume.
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
		return "LeafSpecialVolume{" +
				"name='" + name + '\'' +
				(error != null ? ", error=" + error : "") +
				'}';
	}

}
