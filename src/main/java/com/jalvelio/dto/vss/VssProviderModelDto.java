/*
 * Immutable description of an installed VSS provider, read from JSON through the annotated
 * constructor. None of the three values is checked, so any may be null, and equals, hashCode and
 * toString treat null as an ordinary value.
 */
package com.jalvelio.dto.vss;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * One VSS provider installed on the machine: its id, display name and version.
 */
public class VssProviderModelDto {
	private final String id;
	private final String name;
	private final String version;

	@JsonCreator
	public VssProviderModelDto(@JsonProperty("id") final String id,
							   @JsonProperty("name") final String name,
							   @JsonProperty("version") final String version) {
		this.id = id;
		this.name = name;
		this.version = version;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final VssProviderModelDto that = (VssProviderModelDto) o;
		// Objects.equals lets two null ids, names or versions match.
		return Objects.equals(getId(), that.getId()) &&
				Objects.equals(getName(), that.getName()) &&
				Objects.equals(getVersion(), that.getVersion());
	}

	@Override
	public int hashCode() {
		return Objects.hash(getId(), getName(), getVersion());
	}

	@Override
	public String toString() {
		// The printed label is VssProvider rather than the class name, and null fields print as
		// 'null' inside quotes.
		return "VssProvider{" +
				"id='" + id + '\'' +
				", name='" + name + '\'' +
				", version='" + version + '\'' +
				'}';
	}
}
