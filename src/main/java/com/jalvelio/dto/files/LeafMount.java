package com.jalvelio.dto.files;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.OptionalLong;

/**
 * Absent optionals and a null error are left out of the JSON, so a leaf with no timestamps
 * serialises as just its name.
 */
@JsonInclude(Include.NON_EMPTY)
public class LeafMount implements Leaf {

	@JsonProperty(required = true)
	@JsonInclude(Include.NON_NULL)
	private final String name;

	@JsonProperty
	private final OptionalLong lastModified;

	@JsonProperty
	private final OptionalLong lastAccessed;

	@JsonProperty
	private final Error error;

	/**
	 * Creates an instance of a {@link LeafMount}. See the member variable descriptions for a full description of the parameters.
	 */
	@JsonCreator
	public LeafMount(@JsonProperty(value = "name", required = true) final String name,
					 @JsonProperty(value = "lastModified") final OptionalLong lastModified,
					 @JsonProperty(value = "lastAccessed") final OptionalLong lastAccessed,
					 @JsonProperty(value = "error") final Error error)
	{
		// Rejects a null name with a NullPointerException, so instances built in code always carry
		// a name even though Jackson would also reject a missing one.
		Preconditions.checkNotNull(name);

		this.name = name;
		// Stored as given; a null here, not an empty OptionalLong, would reach callers of the
		// getter.
		this.lastModified = lastModified;
		this.lastAccessed = lastAccessed;
		this.error = error;
	}

	/**
	 * Returns the name of the mount.
	 */
	@Override
	public String getName()
	{
		return name;
	}

	/**
	 * Returns the date/time of the mount when it was last modified or not present if the mount has not been modified
	 * or no modification timestamp could be obtained.
	 */
	public OptionalLong getLastModified()
	{
		return lastModified;
	}

	/**
	 * Returns the date/time of the mount when it was accessed last or not present if the mount has not been access
	 * or no accessed timestamp could be obtained.
	 */
	public OptionalLong getLastAccessed()
	{
		return lastAccessed;
	}

	/**
	 * Returns an {@link Leaf.Error} if there was an error accessing the mount.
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
		return "LeafMount{" +
				"name='" + name + '\'' +
				", lastModified=" + lastModified +
				", lastAccessed=" + lastAccessed +
				(error != null ? ", error=" + error : "") +
				'}';
	}

}
