/*
 * User actions that a progress content view reports back to its hosting dialog.
 */
package com.jalvelio.ui.progress;

public interface ProgressUICallback {

    void cancel();

    void hide();

    void ok();

    void viewLogs();

}
