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
public class LeafNetworkVolume implements Leaf {

	@JsonProperty(required = true)
	@JsonInclude(Include.NON_NULL)
	private final String name;

	@JsonProperty
	private final Error error;

	/**
	 * Creates an instance of a {@link LeafNetworkVolume}. See the member variable descriptions for a full description of the parameters.
	 */
	@JsonCreator
	public LeafNetworkVolume(@JsonProperty(value = "name", required = true) final String name,
							 @JsonProperty(value = "error") final Error error)
	{
		// Fails fast with a NullPointerException on a null name, matching the required JSON
		// property.
		Preconditions.checkNotNull(name);

		this.name = name;
		this.error = error;
	}

	/**
	 * Returns the name of the network volume.
	 */
	@Override
	public String getName()
	{
		return name;
	}

	/**
	 * Returns an {@link Error} if there was an error accessing the network volume.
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
		return "LeafNetworkVolume{" +
				"name='" + name + '\'' +
				(error != null ? ", error=" + error : "") +
				'}';
	}

}
