/*
 * Callback pair reporting whether a log viewer's load succeeded or failed.
 */
package com.jalvelio.ui.log;

interface LogViewerCallback {

    void loadSucceeded();

    void loadFailed();
}
