/*
 * Holds the LVM snapshot provider settings as an immutable object that Jackson builds through the
 * annotated constructor, with Bean Validation constraints on the fields. The constructor stores
 * values without checking them, so the range and path rules hold only after a validator has been
 * run over the object. Per-volume overrides live in a map of nested VolumeTransferModel entries,
 * each with an optional size percent.
 */
package com.jalvelio.dto.volsnaps.lvm;

import com.jalvelio.validation.constraints.AbsolutePath;
import com.jalvelio.validation.constraints.ValueNotEmpty;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;

import java.util.Collections;
import java.util.Map;

public class LvmProviderTransferModel {
	private final boolean enabled;
	/**
	 * Both bounds are inclusive, so 1 and 200 pass while 0 or 201 fail. Under Jackson defaults an
	 * absent JSON property yields 0, which fails this check when validated.
	 */
	@Min(value = 1, message = "Snapshot size must be between 1% and 200%")
	@Max(value = 200, message = "Snapshot size must be between 1% and 200%")
	private final int defaultSnapshotSizePercent;
	@ValueNotEmpty
	@AbsolutePath
	private final String snapshotMountRoot;
	private final Map<String, VolumeTransferModel> volumeConfig;

	@JsonCreator
	public LvmProviderTransferModel(@JsonProperty("enabled") final boolean enabled,
									@JsonProperty("defaultSnapshotSizePercent") final int defaultSnapshotSizePercent,
									@JsonProperty("snapshotMountRoot") final String snapshotMountRoot,
									@JsonProperty("volumeConfig") final Map<String, VolumeTransferModel> volumeConfig) {
		this.enabled = enabled;
		this.defaultSnapshotSizePercent = defaultSnapshotSizePercent;
		this.snapshotMountRoot = snapshotMountRoot;
		// A null map becomes an empty one and a given map is copied into an immutable one, so
		// getVolumeConfig never returns null.
		if (volumeConfig != null) {
			this.volumeConfig = ImmutableMap.copyOf(volumeConfig);
		} else {
			this.volumeConfig = Collections.emptyMap();
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getDefaultSnapshotSizePercent() {
		return defaultSnapshotSizePercent;
	}

	public String getSnapshotMountRoot() {
		return snapshotMountRoot;
	}

	public Map<String, VolumeTransferModel> getVolumeConfig() {
		return volumeConfig;
	}

	@Override
	public String toString() {
		return "LvmProviderTransferModel{" +
				"enabled=" + enabled +
				", defaultSnapshotSizePercent=" + defaultSnapshotSizePercent +
				", snapshotMountRoot=" + quoteString(snapshotMountRoot) +
				", volumeConfig=" + volumeConfig +
				'}';
	}

	public static class VolumeTransferModel {
		@Min(value = 1, message = "Snapshot size must be between 1% and 200%")
		@Max(value = 200, message = "Snapshot size must be between 1% and 200%")
		private final Integer snapshotSizePercent;

		@JsonCreator
		public VolumeTransferModel(@JsonProperty("snapshotSizePercent") final Integer snapshotSizePercent) {
			this.snapshotSizePercent = snapshotSizePercent;
		}

		public Integer getSnapshotSizePercent() {
			return snapshotSizePercent;
		}

		@Override
		public String toString() {
			return "VolumeTransferModel{" +
					"snapshotSizePercent=" + snapshotSizePercent +
					'}';
		}
	}

	/**
	 * Null prints as the bare word null, and any other value is wrapped in single quotes.
	 */
	@Nonnull
	private static String quoteString(@Nullable final String s) {
		return s == null ? "null" : "'" + s + "'";
	}
}
