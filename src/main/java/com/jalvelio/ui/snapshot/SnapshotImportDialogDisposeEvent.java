/*
 * Empty marker that asks the registered dialog content view to dispose its dialog.
 */
package com.jalvelio.ui.snapshot;

class SnapshotImportDialogDisposeEvent
{
}
