/*
 * Immutable, JSON-bound settings that pair an enabled flag with a size threshold, plus a nested
 * Builder for changed copies. Jackson calls the annotated constructor, which fills in a default
 * threshold when the property is missing. The Builder starts from defaultModel() or from an
 * existing instance and feeds both values back through that same constructor, so every instance
 * passes through one defaulting rule.
 */
package com.jalvelio.dto.cbt;

import com.jalvelio.common.format.ByteUnitSize;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.Min;

import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class VssCbtSettingsModel {

	private final boolean enabled;

	/**
	 * Enforced only when a Bean Validation validator checks the instance; the constructor itself
	 * accepts any value, negative included.
	 */
	@Min(0)
	private final long fileSizeThreshold;

	@JsonCreator
	public VssCbtSettingsModel(
			@JsonProperty("enabled")
			boolean enabled,

			@JsonProperty("fileSizeThreshold")
			Long fileSizeThreshold) {
		this.enabled = enabled;
		// A missing or null property falls back to ByteUnitSize.megabytes(16); an explicit 0 is
		// kept as given.
		this.fileSizeThreshold = fileSizeThreshold == null ? ByteUnitSize.megabytes(16) : fileSizeThreshold;
	}

	@JsonIgnore
	public static VssCbtSettingsModel defaultModel() {
		// Passing a null threshold triggers the constructor default, giving enabled=false with the
		// 16-megabyte threshold.
		return new VssCbtSettingsModel(false, null);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public long getFileSizeThreshold() {
		return fileSizeThreshold;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		VssCbtSettingsModel that = (VssCbtSettingsModel) o;
		return enabled == that.enabled && Objects.equals(fileSizeThreshold, that.fileSizeThreshold);
	}

	@Override
	public int hashCode() {
		return Objects.hash(enabled, fileSizeThreshold);
	}

	@Override
	public String toString() {
		return "VssCbtSettingsModel{" +
				"enabled=" + enabled +
				", fileSizeThreshold=" + fileSizeThreshold +
				'}';
	}

	public static class Builder {

		private boolean enabled;

		private long fileSizeThreshold;

		public Builder() {
			this(VssCbtSettingsModel.defaultModel());
		}

		public Builder(VssCbtSettingsModel orig) {
			enabled = orig.isEnabled();
			fileSizeThreshold = orig.getFileSizeThreshold();
		}

		public Builder enabled(boolean enabled) {
			this.enabled = enabled;
			return this;
		}

		public Builder fileSizeThreshold(long fileSizeThreshold) {
			this.fileSizeThreshold = fileSizeThreshold;
			return this;
		}

		public VssCbtSettingsModel build() {
			// The primitive field is boxed on the way in, so it is never null and the constructor
			// default never replaces it; a threshold set to 0 stays 0.
			return new VssCbtSettingsModel(enabled, fileSizeThreshold);
		}
	}
}
