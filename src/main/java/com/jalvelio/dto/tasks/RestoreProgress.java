/*
 * Status value holding one progress entry per mount, dispatched to its visitor's overload.
 */
package com.jalvelio.dto.tasks;

import java.util.ArrayList;
import java.util.List;

public class RestoreProgress extends TaskStatusValue {

	@SuppressWarnings("unused")
	private List<RestoreMountProgress> mounts;

	public List<RestoreMountProgress> getMounts() {
		if ( mounts == null ) {
			mounts = new ArrayList<>();
		}
		return this.mounts;
	}

	@Override
	public void accept( TaskStatusValueVisitor visitor ) {
		visitor.visit( this );
	}

	@Override
	public boolean equals( Object o ) {
		if ( o == null || getClass() != o.getClass() )
			return false;

		RestoreProgress that = (RestoreProgress)o;

		// Equal only when the inherited equality holds and the mount lists match; getMounts turns
		// a missing list into an empty one on both sides.
		return super.equals( that ) && getMounts().equals( that.getMounts() );
	}

	@Override
	public int hashCode() {
		// Adds the inherited hash to the list hash, matching the two parts that equals checks.
		return super.hashCode() + getMounts().hashCode();
	}
}
