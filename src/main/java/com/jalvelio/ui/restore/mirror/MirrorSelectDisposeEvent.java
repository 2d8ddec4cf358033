package com.jalvelio.ui.restore.mirror;

/**
 * Event to trigger the disposal of the MirrorSelect panel
 */
public class MirrorSelectDisposeEvent {
}
