package com.jalvelio.dto.vss.generic;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * One VSS writer instance with its components. The path is the selection path of the writer (its
 * class id as the single element); usage is the description of the writer's usage type.
 * Mutable bean that Jackson fills in through fields.
 */
public class GenericVssWriterModel {
	/**
	 * Required when read from JSON, yet setName can still store null, which is why getName returns
	 * an Optional.
	 */
	@JsonProperty(required = true)
	private String name;
	@JsonProperty(required = true)
	@SuppressFBWarnings(value = {"EI_EXPOSE_REP", "EI_EXPOSE_REP2"})
	private String[] path;
	@JsonProperty
	private String usage;
	@JsonProperty
	private List<GenericVssWriterComponentModel> components;

	/**
	 * Returns empty rather than null when no name was set.
	 */
	public Optional<String> getName() {
		return Optional.ofNullable(this.name);
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String[] getPath() {
		return path;
	}

	public void setPath(final String[] path) {
		this.path = path;
	}

	/**
	 * Returns empty rather than null when no usage was set.
	 */
	public Optional<String> getUsage() {
		return Optional.ofNullable(this.usage);
	}

	public void setUsage(final String usage) {
		this.usage = usage;
	}

	/**
	 * Lazily creates and stores an empty list, so the getter never returns null and the caller may
	 * add components to the list it gets back.
	 */
	public List<GenericVssWriterComponentModel> getComponents() {
		if (this.components == null) {
			this.components = Lists.newArrayList();
		}
		return this.components;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		final GenericVssWriterModel that = (GenericVssWriterModel) o;
		// Components are compared by identity of their elements, as the component model does not
		// define equality by content.
		return Objects.equals(name, that.name) && Arrays.equals(path, that.path)
				&& Objects.equals(usage, that.usage) && getComponents().equals(that.getComponents());
	}

	@Override
	public int hashCode() {
		// getComponents creates the empty list when none was set, so a model with no list and one
		// with an empty list compare and hash alike.
		return 31 * Objects.hash(name, usage, getComponents()) + Arrays.hashCode(path);
	}

	@Override
	public String toString() {
		return "GenericVssWriterModel{" +
				"name='" + name + '\'' +
				", path=" + Arrays.toString(path) +
				", usage='" + usage + '\'' +
				", components=" + getComponents() +
				'}';
	}
}
