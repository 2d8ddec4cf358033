/*
 * Success result listing one check entry per mount, with equality defined solely by that list.
 */
package com.jalvelio.dto.tasks;

import java.util.ArrayList;
import java.util.List;

public class RestoreCheckResult extends TaskSuccessResult {
	@SuppressWarnings("unused")
	private List<MountCheck> mounts;

	public List<MountCheck> getMounts() {
		// Created on first access, so a result that never received mounts reads and compares as
		// having an empty list.
		if ( mounts == null ) {
			mounts = new ArrayList<>();
		}
		return this.mounts;
	}

	@Override
	public void accept( TaskSuccessResultVisitor visitor ) {
		visitor.visit( this );
	}

	@Override
	public boolean equals( Object other ) {
		if ( this == other ) {
			return true;
		}

		if ( other == null || getClass() != other.getClass() ) {
			return false;
		}

		RestoreCheckResult that = (RestoreCheckResult)other;

		return getMounts().equals( that.getMounts() );
	}

	@Override
	public int hashCode() {
		return getMounts().hashCode();
	}
}
