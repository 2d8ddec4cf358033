/*
 * The success result of a size calculation: per-mount totals, a selection model and a list of the
 * largest items, dispatched to result visitors by accept.
 */
package com.jalvelio.dto.tasks;

import com.jalvelio.selection.schema.SelectionModel;
import com.google.common.collect.Lists;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

public class SizeCalcSuccess extends TaskSuccessResult {
	private List<SizeCalcMountSuccess> mounts;
	@SuppressFBWarnings("SE_BAD_FIELD")
	private SelectionModel selectionModel;
	private List<ScanItemInfo> largestItems;
	
	/**
	 * Both lists are created on first access and returned live, so they are filled by adding to
	 * them.
	 */
	public List<SizeCalcMountSuccess> getMounts() {
		if (mounts == null) {
			mounts = Lists.newArrayList();
		}
		return mounts;
	}
	
	public SelectionModel getSelectionModel() {
		return selectionModel;
	}
	
	public void setSelectionModel(SelectionModel selectionModel) {
		this.selectionModel = selectionModel;
	}
	
	public List<ScanItemInfo> getLargestItems() {
		if (largestItems == null) {
			largestItems = Lists.newArrayList();
		}
		return largestItems;
	}
	
	@Override
	public void accept(TaskSuccessResultVisitor v) {
		v.visit(this);
	}
	
	/**
	 * Only mounts take part, so results that differ just in selection model or largest items
	 * compare equal and share a hash.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		
		SizeCalcSuccess that = (SizeCalcSuccess) o;
		
		return getMounts().equals(that.getMounts());
	}
	@Override
	public int hashCode() {
		return getMounts().hashCode();
	}
}
