/*
 * Empty marker that the import view posts after the import settings are stored.
 */
package com.jalvelio.ui.snapshot;

public class SnapshotImportChangeEvent
{
}
