/*
 * Reports whether the host needs a reboot as a single immutable boolean that Jackson reads and
 * writes under the property name rebootRequired.
 */
package com.jalvelio.dto.host;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.ALWAYS;

@JsonInclude(ALWAYS)
public class HostStateTransferModel {

	/**
	 * Carries no field annotation; serialization finds it through isRebootRequired, which
	 * Jackson's bean naming maps to rebootRequired.
	 */
	private final boolean rebootRequired;

	@JsonCreator
	public HostStateTransferModel(
			@JsonProperty(value = "rebootRequired") final boolean rebootRequired) {
		this.rebootRequired = rebootRequired;
	}

	public boolean isRebootRequired() {
		return rebootRequired;
	}

	@Override
	public boolean equals(final Object o) {

		if (this == o) {
			return true;
		}

		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		final HostStateTransferModel that = (HostStateTransferModel) o;

		return rebootRequired == that.rebootRequired;

	}

	@Override
	public int hashCode() {
		return Objects.hash(rebootRequired);
	}
}
