/*
 * A status value listing the progress of each mount, whose equality and hash depend only on that
 * list.
 */
package com.jalvelio.dto.tasks;

import java.util.ArrayList;
import java.util.List;

public class SizeCalcProgress extends TaskStatusValue {
	private List<SizeCalcMountProgress> mounts;
	
	/**
	 * Creates the list on first access and returns it live; with no setter, callers fill it by
	 * adding to it.
	 */
	public List<SizeCalcMountProgress> getMounts() {
		if (mounts == null) {
			mounts = new ArrayList<>();
		}
		return mounts;
	}
	@Override
	public void accept(TaskStatusValueVisitor v) {
		v.visit(this);
	}
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		
		SizeCalcProgress that = (SizeCalcProgress) o;
		
		// Going through getMounts makes a never-touched list compare equal to an empty one.
		return getMounts().equals(that.getMounts());
	}
	@Override
	public int hashCode() {
		return getMounts().hashCode();
	}
}
