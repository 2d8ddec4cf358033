/*
 * Immutable event carrying whether archiving is licensed; only this package can create it.
 */
package com.jalvelio.ui.archiving;

public class ArchiveLicenceChangeEvent {
	private final boolean licensed;

	ArchiveLicenceChangeEvent(boolean licensed) {
		this.licensed = licensed;
	}

	public boolean isLicensed() {
		return licensed;
	}
}
