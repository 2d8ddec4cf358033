/*
 * Viewer contract: the component to display, a load call taking a success handler, and a
 * replaceable failure handler.
 */
package com.jalvelio.ui.log;

import javax.swing.JComponent;

interface LogViewer {
    JComponent getUI();

    void load(Runnable loadSucceededHandler);

    void whenLoadingFailed(Runnable loadFailedHandler);
}
