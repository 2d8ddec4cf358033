/*
 * Immutable pair of whether a profile controls throttling and that profile's optional byte limit;
 * the page reads isOn to lock editing and passes the limit to each row. Equality and hashing cover
 * both fields.
 */
package com.jalvelio.ui.throttle;

import java.util.Objects;
import java.util.OptionalLong;

class UiThrottleProfileModel {

	private final boolean on;
	private final OptionalLong limitInBytes;

	UiThrottleProfileModel(boolean on, OptionalLong limitInBytes) {
		this.on = on;
		this.limitInBytes = limitInBytes;
	}

	public boolean isOn() {
		return on;
	}

	OptionalLong getLimitInBytes() {
		return limitInBytes;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if ((o == null) || (getClass() != o.getClass())) {
			return false;
		}
		final UiThrottleProfileModel that = (UiThrottleProfileModel) o;
		if (on != that.on) {
			return false;
		}
		return Objects.equals(limitInBytes, that.limitInBytes);
	}

	@Override
	public int hashCode() {
		int result = (on ? 1 : 0);
		result = (31 * result) + (limitInBytes.hashCode());
		return result;
	}
}
