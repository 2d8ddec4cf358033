/*
 * Signals, as an IOException carrying a localized message, that a rollup could not find its base
 * entry.
 */
package com.jalvelio.backup.snapshot;

import com.jalvelio.common.StringResource;

import java.io.IOException;

public class BaseEntryNotFoundException extends IOException {
	public BaseEntryNotFoundException(StringResource stringResource) {
		super(stringResource.getString("localcopy.rollup.base.entry.not.found"));
	}
}
