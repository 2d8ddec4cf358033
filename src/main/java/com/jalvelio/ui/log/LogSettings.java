/*
 * Reads and stores whether log summaries are shown.
 */
package com.jalvelio.ui.log;

public interface LogSettings {

    boolean isSummaryShown();

    void setSummaryShown(boolean shown);

}
