/*
 * Holds the string keys for the local copy settings as shared constants, with no logic of its own.
 */
package com.jalvelio.shared.localcopy;

/**
 * Profiled settings used with local copy.
 */
public class LocalCopyProfiledSetting {

	public static final String ENABLED = "localcopy.enabled";

	public static final String GLOBAL_THRESHOLD = "localcopy.global.threshold";

	public static final String PATH = "localcopy.path";

	public static final String RETENTION_VALUE = "localcopy.retention";

}
