/*
 * Immutable, JSON-bound transfer option that pairs an enabled flag with a size threshold, plus a
 * Builder for changed copies. It has the same shape as the settings model in this package, but an
 * absent threshold defaults to ByteUnitSize.gigabytes(1) instead of 16 megabytes. Every instance
 * is built through the Jackson creator, so the Builder and defaultModel() share its defaulting
 * rule.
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
public class VssCbtTransferModel {

	private final boolean enabled;

	@Min(0)
	private final long fileSizeThreshold;

	@JsonCreator
	public VssCbtTransferModel(
			@JsonProperty("enabled")
			boolean enabled,
			@JsonProperty("fileSizeThreshold")
			Long fileSizeThreshold
	) {
		this.enabled = enabled;
		// Null means the property was absent or null in JSON; it becomes one gigabyte as computed
		// by ByteUnitSize.
		this.fileSizeThreshold = fileSizeThreshold == null ? ByteUnitSize.gigabytes(1) : fileSizeThreshold;
	}

	@JsonIgnore
	public static VssCbtTransferModel defaultModel() {
		return new VssCbtTransferModel(false, null);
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
		VssCbtTransferModel that = (VssCbtTransferModel) o;
		// Objects.equals boxes the two long values and compares them by value, so equal thresholds
		// match.
		return enabled == that.enabled && Objects.equals(fileSizeThreshold, that.fileSizeThreshold);
	}

	@Override
	public int hashCode() {
		return Objects.hash(enabled, fileSizeThreshold);
	}

	@Override
	public String toString() {
		return "VssCbtSettingsModel{" + "enabled=" + enabled + ", fileSizeThreshold=" + fileSizeThreshold + '}';
	}

	public static class Builder {

		private boolean enabled;

		private long fileSizeThreshold;

		public Builder() {
			// Seeds the builder from defaultModel(), so an untouched builder yields enabled=false
			// with the one-gigabyte threshold.
			this(VssCbtTransferModel.defaultModel());
		}

		public Builder(VssCbtTransferModel orig) {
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

		public VssCbtTransferModel build() {
			return new VssCbtTransferModel(enabled, fileSizeThreshold);
		}
	}
}
