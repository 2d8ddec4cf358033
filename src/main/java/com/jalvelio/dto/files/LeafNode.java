package com.jalvelio.dto.files;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.OptionalInt;
import java.util.OptionalLong;

/**
 * Absent optionals and a null error are dropped from the JSON; the primitive link flag is never
 * empty, so it is always written.
 */
@JsonInclude(Include.NON_EMPTY)
public class LeafNode implements Leaf {

	@JsonProperty
	private final OptionalInt id;

	@JsonProperty(required = true)
	@JsonInclude(Include.NON_NULL)
	private final String name;

	/**
	 * A primitive, so a missing "link" property deserialises as false instead of failing.
	 */
	@JsonProperty(required = true)
	private final boolean link;

	@JsonProperty
	private final OptionalLong lastModified;

	@JsonProperty
	private final OptionalLong lastAccessed;

	@JsonProperty
	private final Error error;

	/**
	 * Creates an instance of a {@link LeafNode}. See the member variable descriptions for a full description of the parameters.
	 */
	@JsonCreator
	public LeafNode(@JsonProperty(value = "id") final OptionalInt id,
					@JsonProperty(value = "name", required = true) final String name,
					@JsonProperty(value = "link") final boolean link,
					@JsonProperty(value = "lastModified") final OptionalLong lastModified,
					@JsonProperty(value = "lastAccessed") final OptionalLong lastAccessed,
					@JsonProperty(value = "error") final Error error)
	{
		// Only the name is checked; the optionals and error may be null and are stored as given.
		Preconditions.checkNotNull(name);

		// Kept as passed; callers expecting an empty OptionalInt rather than null must pass one.
		this.id = id;
		this.name = name;
		this.link = link;
		this.lastModified = lastModified;
		this.lastAccessed = lastAccessed;
		this.error = error;
	}

	/**
	 * Returns the file/directory system id of node. If this may not be ascertained this will be absent.
	 */
	public OptionalInt getId()
	{
		return id;
	}

	/**
	 * Returns the file/directory name of the node.
	 */
	@Override
	public String getName()
	{
		return name;
	}

	/**
	 * Returns {@code true} if the file/directory is a symbolic link.
	 */
	public boolean isLink()
	{
		return link;
	}

	/**
	 * Returns the date/time of the node when it was last modified or not present if the node has not been modified
	 * or no modification timestamp could be obtained.
	 */
	public OptionalLong getLastModified()
	{
		return lastModified;
	}

	/**
	 * Returns the date/time of the node when it was accessed last or not present if the node has not been access
	 * or no accessed timestamp could be obtained.
	 */
	public OptionalLong getLastAccessed()
	{
		return lastAccessed;
	}

	/**
	 * Returns an {@link Leaf.Error} if there was an error accessing the node or was never accessed.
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
		return "LeafNode{" +
				"id=" + id +
				", name='" + name + '\'' +
				", link=" + link +
				", lastModified=" + lastModified +
				", lastAccessed=" + lastAccessed +
				(error != null ? ", error=" + error : "") +
				'}';
	}

}
