/*
 * Callbacks the controller uses to drive the size dialog; all except setController are called on
 * the event dispatch thread, and any of cancelled, done or error ends a run.
 */
package com.jalvelio.ui.backup.size;

import com.jalvelio.dto.tasks.ScanItemInfo;
import com.jalvelio.dto.tasks.SizeCalcMountProgress;
import com.jalvelio.selection.schema.SelectionModel;

import java.util.List;

interface SizeUiView {
	void setController(SizeUiController sizeUiController);

	void queued();

	void processing(List<SizeCalcMountProgress> mounts, boolean isVssSelection);

	void cancelled(boolean isVssSelection);

	void done(long milliseconds, long totalSize, long fileCount, long dirCount, SelectionModel selectionModel, List<ScanItemInfo> items);

	void error(String message, boolean isVssSelection);
}
