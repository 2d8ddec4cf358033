/*
 * Holds a JFS2 provider's settings as Jackson reads them from JSON, with Bean Validation
 * constraints on the size percentages and paths that a validator applies after construction; the
 * constructors only store values. Per-volume settings live in the nested VolumeTransferModel, held
 * in an immutable map keyed by String. The class mirrors Jfs2ProviderAnnotatedTransferModel field
 * for field, without the ConfigAnnotationDto companions.
 */
package com.jalvelio.dto.volsnaps.jfs2;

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

public class Jfs2ProviderTransferModel {

	private final boolean                              enabled;

	private final Jfs2SnapshotType                     defaultSnapshotType;

	@Min(value = 1, message = "External snapshot size must be between 1% and 200%")
	@Max(value = 200, message = "External snapshot size must be between 1% and 200%")
	private final int                                  defaultExternalSnapshotSizePercent;

	@ValueNotEmpty
	@AbsolutePath
	private final String                               snapshotMountRoot;

	private final Map<String, VolumeTransferModel>     volumeConfig;

	@JsonCreator
	public Jfs2ProviderTransferModel(
		@JsonProperty("enabled")
		boolean enabled,

		@JsonProperty("defaultSnapshotType")
		Jfs2SnapshotType defaultSnapshotType,

		@JsonProperty("defaultExternalSnapshotSizePercent")
		int defaultExternalSnapshotSizePercent,

		@JsonProperty("snapshotMountRoot")
		String snapshotMountRoot,

		@JsonProperty("volumeConfig")
		Map<String, VolumeTransferModel> volumeConfig
	) {
		this.enabled = enabled;
		this.defaultSnapshotType = defaultSnapshotType;
		this.defaultExternalSnapshotSizePercent = defaultExternalSnapshotSizePercent;
		this.snapshotMountRoot = snapshotMountRoot;
		// Null becomes an immutable empty map; otherwise the copy throws NullPointerException on a
		// null key or value and no longer reflects the caller's map.
		this.volumeConfig = volumeConfig != null ? ImmutableMap.copyOf(volumeConfig) : Collections.emptyMap();
	}

	public boolean isEnabled() {
		return enabled;
	}

	public Jfs2SnapshotType getDefaultSnapshotType() {
		return defaultSnapshotType;
	}

	public int getDefaultExternalSnapshotSizePercent() {
		return defaultExternalSnapshotSizePercent;
	}

	public String getSnapshotMountRoot() {
		return snapshotMountRoot;
	}

	public Map<String, VolumeTransferModel> getVolumeConfig() {
		return volumeConfig;
	}

	@Override
	public String toString() {
		return "Jfs2ProviderTransferModel{enabled=" + enabled + ", defaultSnapshotType=" + defaultSnapshotType
		       + ", defaultExternalSnapshotSizePercent=" + defaultExternalSnapshotSizePercent + ", snapshotMountRoot="
		       + quoteString(snapshotMountRoot) + ", volumeConfig=" + volumeConfig + '}';
	}

	public static class VolumeTransferModel {

		private final Jfs2SnapshotType         snapshotType;

		@Min(value = 1, message = "External snapshot size must be between 1% and 200%")
		@Max(value = 200, message = "External snapshot size must be between 1% and 200%")
		private final Integer                  externalSnapshotSizePercent;

		@AbsolutePath(allowNull = true)
		private final String              externalSnapshotVolume;

		@JsonCreator
		public VolumeTransferModel(
			@JsonProperty("snapshotType")
			Jfs2SnapshotType snapshotType,

			@JsonProperty("externalSnapshotSizePercent")
			Integer externalSnapshotSizePercent,

			@JsonProperty("externalSnapshotVolume")
			String externalSnapshotVolume
		) {
			this.snapshotType = snapshotType;
			this.externalSnapshotSizePercent = externalSnapshotSizePercent;
			this.externalSnapshotVolume = externalSnapshotVolume;
		}

		public Jfs2SnapshotType getSnapshotType() {
			return snapshotType;
		}

		public Integer getExternalSnapshotSizePercent() {
			return externalSnapshotSizePercent;
		}

		public String getExternalSnapshotVolume() {
			return externalSnapshotVolume;
		}

		@Override
		public String toString() {
			return "VolumeTransferModel{snapshotType=" + snapshotType + ", externalSnapshotSizePercent="
			       + externalSnapshotSizePercent + ", externalSnapshotVolume=" + quoteString(externalSnapshotVolume) + '}';
		}

	}

	/**
	 * Prints null as an unquoted null and any other string in single quotes, for example /mnt/snap
	 * as '/mnt/snap'. It behaves the same as the helper in Jfs2ProviderAnnotatedTransferModel.
	 */
	@Nonnull
	private static String quoteString(@Nullable final String s) {
		if (s == null) {
			return "null";
		} else {
			return "'" + s + "'";
		}
	}

}
