/*
 * Folds a list of per-mount-point RestoreResult values into restore totals, with links counted as
 * items and skipped links as skipped items. A message can be attached after construction.
 */
package com.jalvelio.restore;

import java.util.List;

public class RestoreSummary {

	private final int restoredItemCount;
	private final int restoredNodeCount;
	private final long restoredSize;
	private final long receivedSize;

	private final int skippedItemCount;
	private final int skippedNodeCount;

	private final long skippedSize;

	private final int warningCount;
	private final int errorCount;

	/**
	 * Not set by the constructor; it stays null until setMessage is called.
	 */
	private String message;

	public RestoreSummary(List<RestoreResult> results) {
		int restoredItemCount = 0;
		int restoredNodeCount = 0;
		long restoredSize = 0;
		long receivedSize = 0;

		int skippedItemCount = 0;
		int skippedNodeCount = 0;
		long skippedSize = 0;

		int warningCount = 0;
		int errorCount = 0;

		// An empty list leaves every total at zero. For example, one result with 3 items and 2
		// links plus another with 4 items gives restoredItemCount 9.
		for (RestoreResult result : results) {
			restoredItemCount += result.getItemCount();
			restoredItemCount += result.getLinkCount();
            // Node counts are cast from long to int before they are added.
            restoredNodeCount += (int) result.getNodeCount();
			restoredSize += result.getSize();
			// The received size is summed separately from the restored size.
			receivedSize += result.getTotalReceivedSize();

			// Skipped links count toward skipped items, in the same way restored links count
			// toward restored items.
			skippedItemCount += result.getSkippedItemCount();
			skippedItemCount += result.getSkippedLinkCount();
            skippedNodeCount += (int) result.getSkippedNodeCount();
			skippedSize += result.getSkippedTotalSize();

			warningCount += result.getWarningCount();
			errorCount += result.getErrorCount();
		}

		this.restoredItemCount = restoredItemCount;
		this.restoredNodeCount = restoredNodeCount;
		this.restoredSize = restoredSize;
		this.receivedSize = receivedSize;

		this.skippedItemCount = skippedItemCount;
		this.skippedNodeCount = skippedNodeCount;
		this.skippedSize = skippedSize;

		this.warningCount = warningCount;
		this.errorCount = errorCount;
	}

	public int getRestoredItemCount() {
		return restoredItemCount;
	}

	public int getRestoredNodeCount() {
		return restoredNodeCount;
	}

	public long getRestoredSize() {
		return restoredSize;
	}

	public long getReceivedSize() {
    	return receivedSize;
    }

	public int getSkippedItemCount() {
		return skippedItemCount;
	}

	public int getSkippedNodeCount() {
		return skippedNodeCount;
	}

	public long getSkippedSize() {
    	return skippedSize;
    }

	public int getWarningCount() {
		return warningCount;
	}

	public int getErrorCount() {
		return errorCount;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
