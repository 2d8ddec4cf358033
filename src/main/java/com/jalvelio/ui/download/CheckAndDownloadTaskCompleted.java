/*
 * Empty event posted by the controller when the task succeeds, is cancelled or fails.
 */
package com.jalvelio.ui.download;

class CheckAndDownloadTaskCompleted {
}
