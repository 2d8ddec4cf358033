/*
 * Windowed access to a large log: load sends lines from the current position to a consumer, the
 * adjust methods move that position by fraction of the file or by lines, and getProgress reports
 * it.
 */
package com.jalvelio.ui.log;

import java.util.function.Consumer;

interface BigFileService {
    void load(Consumer<String> consumer, int visibleLines) throws LogFileContentRequestFailedException;

    long getSize();

    float getProgress();

    void adjustPosition(float percent);

    void adjustLine(int count);
}
