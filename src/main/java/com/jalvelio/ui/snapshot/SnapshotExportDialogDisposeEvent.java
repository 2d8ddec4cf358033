/*
 * Marker event posted on the event bus to close the snapshot export dialog.
 */
package com.jalvelio.ui.snapshot;

public class SnapshotExportDialogDisposeEvent {
}
