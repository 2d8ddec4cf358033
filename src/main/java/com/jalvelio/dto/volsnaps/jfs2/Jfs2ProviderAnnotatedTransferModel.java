/*
 * Describes a JFS2 provider's settings as Jackson reads them from JSON, pairing each
 * provider-level value with a ConfigAnnotationDto. It also holds a map of per-volume settings,
 * built the same way by the nested VolumeAnnotatedTransferModel. Jackson constructs the outer
 * object through its @JsonCreator constructor and each map value through the nested one. Nothing
 * is validated here, so values are kept as sent. Both toString methods route nullable strings
 * through quoteString, so a set path prints quoted while a missing one prints as a bare null.
 */
package com.jalvelio.dto.volsnaps.jfs2;

import com.jalvelio.dto.volsnap.ConfigAnnotationDto;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Collections;
import java.util.Map;

public class Jfs2ProviderAnnotatedTransferModel {

	private final boolean                                       enabled;

	private final ConfigAnnotationDto<Boolean>                  enabledAnnotation;

	private final Jfs2SnapshotType                              defaultSnapshotType;

	private final ConfigAnnotationDto<Jfs2SnapshotType>         defaultSnapshotTypeAnnotation;

	/**
	 * This is a primitive int, so a JSON document without this property yields 0 under Jackson's
	 * default settings rather than null. The per-volume counterpart is an Integer and can be null.
	 */
	private final int                                           defaultExternalSnapshotSizePercent;

	private final ConfigAnnotationDto<Integer>                  defaultExternalSnapshotSizePercentAnnotation;

	private final String                                        snapshotMountRoot;

	private final ConfigAnnotationDto<String>                   snapshotMountRootAnnotation;

	/**
	 * Unlike the scalar settings, this map has no ConfigAnnotationDto of its own; each value
	 * carries its own annotations instead.
	 */
	private final Map<String, VolumeAnnotatedTransferModel>     volumeConfig;

	@JsonCreator
	public Jfs2ProviderAnnotatedTransferModel(
		@JsonProperty("enabled")
		boolean enabled,
		@JsonProperty("enabledAnnotation")
		ConfigAnnotationDto<Boolean> enabledAnnotation,

		@JsonProperty("defaultSnapshotType")
		Jfs2SnapshotType defaultSnapshotType,
		@JsonProperty("defaultSnapshotTypeAnnotation")
		ConfigAnnotationDto<Jfs2SnapshotType> defaultSnapshotTypeAnnotation,

		@JsonProperty("defaultExternalSnapshotSizePercent")
		int defaultExternalSnapshotSizePercent,
		@JsonProperty("defaultExternalSnapshotSizePercentAnnotation")
		ConfigAnnotationDto<Integer> defaultExternalSnapshotSizePercentAnnotation,

		@JsonProperty("snapshotMountRoot")
		String snapshotMountRoot,
		@JsonProperty("snapshotMountRootAnnotation")
		ConfigAnnotationDto<String> snapshotMountRootAnnotation,

		@JsonProperty("volumeConfig")
		Map<String, VolumeAnnotatedTransferModel> volumeConfig
	) {
		this.enabled = enabled;
		this.enabledAnnotation = enabledAnnotation;
		this.defaultSnapshotType = defaultSnapshotType;
		this.defaultSnapshotTypeAnnotation = defaultSnapshotTypeAnnotation;
		this.defaultExternalSnapshotSizePercent = defaultExternalSnapshotSizePercent;
		this.defaultExternalSnapshotSizePercentAnnotation = defaultExternalSnapshotSizePercentAnnotation;
		this.snapshotMountRoot = snapshotMountRoot;
		this.snapshotMountRootAnnotation = snapshotMountRootAnnotation;
		// Null becomes an immutable empty map, so getVolumeConfig never returns null. Otherwise
		// ImmutableMap.copyOf copies the entries in iteration order and throws
		// NullPointerException on any null key or value, such as a volume entry given as JSON
		// null.
		this.volumeConfig = volumeConfig != null ? ImmutableMap.copyOf(volumeConfig) : Collections.emptyMap();
	}

	public boolean isEnabled() {
		return enabled;
	}

	public ConfigAnnotationDto<Boolean> getEnabledAnnotation() {
		return enabledAnnotation;
	}

	public Jfs2SnapshotType getDefaultSnapshotType() {
		return defaultSnapshotType;
	}

	public ConfigAnnotationDto<Jfs2SnapshotType> getDefaultSnapshotTypeAnnotation() {
		return defaultSnapshotTypeAnnotation;
	}

	public int getDefaultExternalSnapshotSizePercent() {
		return defaultExternalSnapshotSizePercent;
	}

	public ConfigAnnotationDto<Integer> getDefaultExternalSnapshotSizePercentAnnotation() {
		return defaultExternalSnapshotSizePercentAnnotation;
	}

	public String getSnapshotMountRoot() {
		return snapshotMountRoot;
	}

	public ConfigAnnotationDto<String> getSnapshotMountRootAnnotation() {
		return snapshotMountRootAnnotation;
	}

	/**
	 * The returned map is immutable, so put or remove throws UnsupportedOperationException.
	 */
	public Map<String, VolumeAnnotatedTransferModel> getVolumeConfig() {
		return volumeConfig;
	}

	@Override
	public String toString() {
		// snapshotMountRoot goes through quoteString, so /mnt prints as '/mnt' and null prints as
		// null. The other fields print through string concatenation as usual.
		return "Jfs2ProviderAnnotatedTransferModel{enabled=" + enabled + ", enabledAnnotation=" + enabledAnnotation
		       + ", defaultSnapshotType=" + defaultSnapshotType + ", defaultSnapshotTypeAnnotation="
		       + defaultSnapshotTypeAnnotation + ", defaultExternalSnapshotSizePercent=" + defaultExternalSnapshotSizePercent
			   + ", defaultExternalSnapshotSizePercentAnnotation=" + defaultExternalSnapshotSizePercentAnnotation
		       + ", snapshotMountRoot=" + quoteString(snapshotMountRoot) + ", snapshotMountRootAnnotation="
		       + snapshotMountRootAnnotation + ", volumeConfig=" + volumeConfig + '}';
	}

	/**
	 * Per-volume settings with a ConfigAnnotationDto beside each value. Every field is a reference
	 * type, so any property absent from the JSON is stored as null, including
	 * externalSnapshotSizePercent.
	 */
	public static class VolumeAnnotatedTransferModel {

		private final Jfs2SnapshotType snapshotType;

		private final ConfigAnnotationDto<Jfs2SnapshotType> snapshotTypeAnnotation;

		private final Integer                              externalSnapshotSizePercent;

		private final ConfigAnnotationDto<Integer>         externalSnapshotSizePercentAnnotation;

		private final String                               externalSnapshotVolume;

		private final ConfigAnnotationDto<String>          externalSnapshotVolumeAnnotation;

		/**
		 * Stores all six arguments without copying or checking them; Jackson supplies null for any
		 * absent property.
		 */
		@JsonCreator
		public VolumeAnnotatedTransferModel(
			@JsonProperty("snapshotType")
			Jfs2SnapshotType snapshotType,
			@JsonProperty("snapshotTypeAnnotation")
			ConfigAnnotationDto<Jfs2SnapshotType> snapshotTypeAnnotation,

			@JsonProperty("externalSnapshotSizePercent")
			Integer externalSnapshotSizePercent,
			@JsonProperty("externalSnapshotSizePercentAnnotation")
			ConfigAnnotationDto<Integer> externalSnapshotSizePercentAnnotation,

			@JsonProperty("externalSnapshotVolume")
			String externalSnapshotVolume,
			@JsonProperty("externalSnapshotVolumeAnnotation")
			ConfigAnnotationDto<String> externalSnapshotVolumeAnnotation
		) {
			this.snapshotType = snapshotType;
			this.snapshotTypeAnnotation = snapshotTypeAnnotation;
			this.externalSnapshotSizePercent = externalSnapshotSizePercent;
			this.externalSnapshotSizePercentAnnotation = externalSnapshotSizePercentAnnotation;
			this.externalSnapshotVolume = externalSnapshotVolume;
			this.externalSnapshotVolumeAnnotation = externalSnapshotVolumeAnnotation;
		}

		public Jfs2SnapshotType getSnapshotType() {
			return snapshotType;
		}

		public ConfigAnnotationDto<Jfs2SnapshotType> getSnapshotTypeAnnotation() {
			return snapshotTypeAnnotation;
		}

		public Integer getExternalSnapshotSizePercent() {
			return externalSnapshotSizePercent;
		}

		public ConfigAnnotationDto<Integer> getExternalSnapshotSizePercentAnnotation() {
			return externalSnapshotSizePercentAnnotation;
		}

		public String getExternalSnapshotVolume() {
			return externalSnapshotVolume;
		}

		public ConfigAnnotationDto<String> getExternalSnapshotVolumeAnnotation() {
			return externalSnapshotVolumeAnnotation;
		}

		@Override
		public String toString() {
			// externalSnapshotVolume goes through the outer class's quoteString, so a volume that
			// sets none prints externalSnapshotVolume=null without quotes.
			return "VolumeAnnotatedTransferModel{snapshotType=" + snapshotType + ", snapshotTypeAnnotation="
					+ snapshotTypeAnnotation + ", externalSnapshotSizePercent=" + externalSnapshotSizePercent
					+ ", externalSnapshotSizePercentAnnotation=" + externalSnapshotSizePercentAnnotation
					+ ", externalSnapshotVolume=" + quoteString(externalSnapshotVolume)
					+ ", externalSnapshotVolumeAnnotation=" + externalSnapshotVolumeAnnotation + '}';
		}

	}

	/**
	 * Shared by the outer and nested toString methods. It returns the text null unquoted for a
	 * null argument and wraps any other string in single quotes, for example /snap becomes
	 * '/snap'.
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
