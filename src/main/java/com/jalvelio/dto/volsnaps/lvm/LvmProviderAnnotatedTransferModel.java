/*
 * Carries the LVM snapshot provider settings as an immutable object that Jackson builds through
 * the annotated constructor, with a ConfigAnnotationDto beside each setting. Each scalar setting
 * has its own annotation field. Per-volume settings are kept in a map from a string key to the
 * nested VolumeAnnotatedTransferModel, which pairs an optional size percent with its annotation.
 * Values are stored as given without checks, and only the volume map is normalised.
 */
package com.jalvelio.dto.volsnaps.lvm;

import com.jalvelio.dto.volsnap.ConfigAnnotationDto;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Collections;
import java.util.Map;

public class LvmProviderAnnotatedTransferModel {
	private final boolean enabled;
	private final ConfigAnnotationDto<Boolean> enabledAnnotation;

	private final int defaultSnapshotSizePercent;
	private final ConfigAnnotationDto<Integer> defaultSnapshotSizePercentAnnotation;

	private final String snapshotMountRoot;
	private final ConfigAnnotationDto<String> snapshotMountRootAnnotation;

	private final Map<String, VolumeAnnotatedTransferModel> volumeConfig;

	/**
	 * With Jackson's default settings, an absent enabled or defaultSnapshotSizePercent arrives as
	 * false or 0 because both are primitives, while absent annotations and mount root arrive as
	 * null.
	 */
	@JsonCreator
	public LvmProviderAnnotatedTransferModel(
			@JsonProperty("enabled") final boolean enabled,
			@JsonProperty("enabledAnnotation") final ConfigAnnotationDto<Boolean> enabledAnnotation,
			@JsonProperty("defaultSnapshotSizePercent") final int defaultSnapshotSizePercent,
			@JsonProperty("defaultSnapshotSizePercentAnnotation") final ConfigAnnotationDto<Integer> defaultSnapshotSizePercentAnnotation,
			@JsonProperty("snapshotMountRoot") final String snapshotMountRoot,
			@JsonProperty("snapshotMountRootAnnotation") final ConfigAnnotationDto<String> snapshotMountRootAnnotation,
			@JsonProperty("volumeConfig") final Map<String, VolumeAnnotatedTransferModel> volumeConfig) {

		this.enabled = enabled;
		this.enabledAnnotation = enabledAnnotation;

		this.defaultSnapshotSizePercent = defaultSnapshotSizePercent;
		this.defaultSnapshotSizePercentAnnotation = defaultSnapshotSizePercentAnnotation;

		this.snapshotMountRoot = snapshotMountRoot;
		this.snapshotMountRootAnnotation = snapshotMountRootAnnotation;

		// A missing volumeConfig becomes an empty map, so getVolumeConfig never returns null. A
		// supplied map is copied, so later changes to the caller's map do not show here. Guava's
		// copyOf throws NullPointerException on a null key or value.
		if (volumeConfig != null) {
			this.volumeConfig = ImmutableMap.copyOf(volumeConfig);
		} else {
			this.volumeConfig = Collections.emptyMap();
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public ConfigAnnotationDto<Boolean> getEnabledAnnotation() {
		return enabledAnnotation;
	}

	public int getDefaultSnapshotSizePercent() {
		return defaultSnapshotSizePercent;
	}

	public ConfigAnnotationDto<Integer> getDefaultSnapshotSizePercentAnnotation() {
		return defaultSnapshotSizePercentAnnotation;
	}

	public String getSnapshotMountRoot() {
		return snapshotMountRoot;
	}

	public ConfigAnnotationDto<String> getSnapshotMountRootAnnotation() {
		return snapshotMountRootAnnotation;
	}

	public Map<String, VolumeAnnotatedTransferModel> getVolumeConfig() {
		return volumeConfig;
	}

	@Override
	public String toString() {
		// The mount root goes through quoteString, so a null root prints as null and an empty one
		// as two quotes, keeping the two cases apart.
		return "LvmProviderAnnotatedTransferModel{" +
				"enabled=" + enabled +
				", enabledAnnotation=" + enabledAnnotation +
				", defaultSnapshotSizePercent=" + defaultSnapshotSizePercent +
				", defaultSnapshotSizePercentAnnotation=" + defaultSnapshotSizePercentAnnotation +
				", snapshotMountRoot=" + quoteString(snapshotMountRoot) +
				", snapshotMountRootAnnotation=" + snapshotMountRootAnnotation +
				", volumeConfig=" + volumeConfig +
				'}';
	}

	public static class VolumeAnnotatedTransferModel {
		/**
		 * Boxed so a volume entry can leave its size unset as null, unlike the provider-wide
		 * primitive default.
		 */
		private final Integer snapshotSizePercent;
		private final ConfigAnnotationDto<Integer> snapshotSizePercentAnnotation;

		@JsonCreator
		public VolumeAnnotatedTransferModel(@JsonProperty("snapshotSizePercent") final Integer snapshotSizePercent,
											@JsonProperty("snapshotSizePercentAnnotation") final ConfigAnnotationDto<Integer> snapshotSizePercentAnnotation) {
			this.snapshotSizePercent = snapshotSizePercent;
			this.snapshotSizePercentAnnotation = snapshotSizePercentAnnotation;
		}

		public Integer getSnapshotSizePercent() {
			return snapshotSizePercent;
		}

		public ConfigAnnotationDto<Integer> getSnapshotSizePercentAnnotation() {
			return snapshotSizePercentAnnotation;
		}

		@Override
		public String toString() {
			return "VolumeTransferModel{" +
					"snapshotSizePercent=" + snapshotSizePercent +
					"snapshotSizePercentAnnotation=" + snapshotSizePercentAnnotation +
					'}';
		}
	}

	/**
	 * Returns the bare text null for a null input and otherwise the value in single quotes, so
	 * /mnt/snaps becomes '/mnt/snaps'.
	 */
	@Nonnull
	private static String quoteString(@Nullable final String s) {
		return s == null ? "null" : "'" + s + "'";
	}
}
