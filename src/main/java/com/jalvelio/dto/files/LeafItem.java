package com.jalvelio.dto.files;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.OptionalLong;

/**
 * A file entry. Absent optionals and a null state or error are left out of the JSON; the
 * primitive link flag is always written.
 */
@JsonInclude(Include.NON_EMPTY)
public class LeafItem implements Leaf {

	/**
	 * NON_NULL overrides the class-level NON_EMPTY, so an empty name is still written instead of
	 * dropped.
	 */
	@JsonProperty(required = true)
	@JsonInclude(Include.NON_NULL)
	private final String name;

	/**
	 * A missing "link" reads as false; being primitive, it is written even when false.
	 */
	@JsonProperty
	private final boolean link;

	/**
	 * An empty optional is dropped by NON_EMPTY and reads back as null, which the constructor
	 * turns into empty.
	 */
	@JsonProperty
	private final OptionalLong size;

	@JsonProperty
	private final OptionalLong lastModified;

	@JsonProperty
	private final OptionalLong lastAccessed;

	/**
	 * A null state is omitted from the JSON.
	 */
	@JsonProperty
	private final State state;

	@JsonProperty
	private final Error error;

	/**
	 * Creates an instance of a {@link LeafItem}. See the member variable descriptions for a full description of the parameters.
	 */
	@JsonCreator
	public LeafItem(@JsonProperty(value = "name", required = true) final String name,
					@JsonProperty(value = "link") final boolean link,
					@JsonProperty(value = "size") final OptionalLong size,
					@JsonProperty(value = "lastModified") final OptionalLong lastModified,
					@JsonProperty(value = "lastAccessed") final OptionalLong lastAccessed,
					@JsonProperty(value = "state") final State state,
					@JsonProperty(value = "error") final Error error)
	{
		// Also rejects an explicit JSON null, which required = true lets through.
		Preconditions.checkNotNull(name);

		this.name = name;
		this.link = link;
		// Absent values (a JSON document without the key) become empty optionals.
		this.size = size == null ? OptionalLong.empty() : size;
		this.lastModified = lastModified == null ? OptionalLong.empty() : lastModified;
		this.lastAccessed = lastAccessed == null ? OptionalLong.empty() : lastAccessed;
		this.state = state;
		this.error = error;
	}

	/**
	 * Returns the file name of the item.
	 */
	@Override
	public String getName()
	{
		return name;
	}

	/**
	 * Returns {@code true} if the file is a symbolic link.
	 */
	public boolean isLink()
	{
		return link;
	}

	/**
	 * Returns the size of the item, absent when it could not be obtained.
	 */
	public OptionalLong getSize()
	{
		return size;
	}

	/**
	 * Returns the date/time of the item when it was last modified, absent when unknown.
	 */
	public OptionalLong getLastModified()
	{
		return lastModified;
	}

	/**
	 * Returns the date/time of the item when it was last accessed, absent when unknown.
	 */
	public OptionalLong getLastAccessed()
	{
		return lastAccessed;
	}

	/**
	 * Returns the change state of the item, or null when it has none (as for offline items).
	 */
	public State getState()
	{
		return state;
	}

	/**
	 * Returns an {@link Leaf.Error} if there was an error accessing the item, else null.
	 */
	public Error getError()
	{
		return error;
	}

	@Override
	public void accept(LeafVisitor visitor)
	{
		// The visit overload is chosen by the static type here, so each Leaf kind must call accept
		// itself.
		visitor.visit(this);
	}

	@Override
	public String toString()
	{
		// Uses the runtime class name, so a subclass prints under its own name.
		return getClass().getSimpleName() + "{" +
				"name='" + name + '\'' +
				", link=" + link +
				", size=" + size +
				", lastModified=" + lastModified +
				", lastAccessed=" + lastAccessed +
				(state != null ? ", state=" + state : "") +
				(error != null ? ", error=" + error : "") +
				'}';
	}

}
