/*
 * Receives each item output path and may fail with an IOException.
 */
package com.jalvelio.restore;

import com.jalvelio.scan.ItemOutputPath;

import java.io.IOException;

public interface RestoreItemTracker {

    void addItem(ItemOutputPath item) throws IOException;
}
