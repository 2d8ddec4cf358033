/*
 * Immutable, JSON-bound choice of whether log files are attached and which kinds, compared by
 * value.
 */
package com.jalvelio.dto.email;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class AttachmentModel {

	private final boolean enabled;

	private final List<AttachmentType> files;

	@JsonCreator
	public AttachmentModel(@JsonProperty("enabled") boolean enabled, @JsonProperty("files") List<AttachmentType> files) {

		this.enabled = enabled;
		// Null or absent files become an empty list, so getFiles() never returns null; under
		// NON_EMPTY that empty list is then left out of the JSON output.
		this.files = files == null ? Collections.emptyList() : files;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public List<AttachmentType> getFiles() {
		return files;
	}

	@Override
	public String toString() {
		return "AttachmentModel{" + "enabled=" + enabled + ", files=" + files + '}';
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o) return true;

		// instanceof accepts subclasses, but equals and hashCode are final, so a subclass cannot
		// change the comparison.
		if (!(o instanceof AttachmentModel)) return false;

		var that = (AttachmentModel) o;

		return this.enabled == that.enabled && Objects.equals(this.files, that.files);
	}

	@Override
	public final int hashCode() {
		return Objects.hash(this.enabled, this.files);
	}
}
