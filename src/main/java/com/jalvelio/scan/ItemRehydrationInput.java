package com.jalvelio.scan;

import java.io.Closeable;
import java.io.IOException;

/**
 * Input used to rehydrate an item's data from its stub, which must be closed after use.
 */
public interface ItemRehydrationInput extends Closeable {
	long getHydrationEndOffset();

	int getBlockSize();

	/**
	 * Recall data in order to rehydrate as much data in the item as possible.
	 *
	 * @param currentRecallInfo Current position in the item in blocks.
	 * @return Position after rehydration in blocks.
	 */
	ItemRecallInfo recall(ItemRecallInfo currentRecallInfo) throws IOException;
}
