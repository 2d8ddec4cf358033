/*
 * View for the list of scanned items, filled from a selection model and cleared between runs.
 */
package com.jalvelio.ui.backup.size;

import com.jalvelio.dto.tasks.ScanItemInfo;
import com.jalvelio.selection.schema.SelectionModel;

import java.awt.Component;
import java.util.List;

public interface SizeUiItemView {
	void clear();
	Component getUI();
	void setItems(SelectionModel selectionModel, List<ScanItemInfo> items);	
}
