/*
 * Callback with a single no-argument completed method, passed to TaskController.activate.
 */
package com.jalvelio.ui.tasks;

public interface TaskCompletionCallback {
    void completed();
}
