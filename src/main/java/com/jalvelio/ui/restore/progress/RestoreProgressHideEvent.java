package com.jalvelio.ui.restore.progress;

/**
 * Event sent when the current Restore task UI progress window should be hidden, but the task remain
 * active in the background.
 */
public class RestoreProgressHideEvent {
}
