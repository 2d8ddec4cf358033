/*
 * Carries the restore source picked in the mirror selection panel together with the server string
 * that goes with it. Both values are set once in the constructor.
 */
package com.jalvelio.ui.restore.mirror;

import com.jalvelio.ui.restore.MirrorRestoreUIModel;

public class MirrorSelectCompleteEvent {
    private final MirrorRestoreUIModel.RestoreSource source;
    private final String customServer;

    public MirrorSelectCompleteEvent(MirrorRestoreUIModel.RestoreSource source, String customServer) {
        this.source = source;
        this.customServer = customServer;
    }

    public MirrorRestoreUIModel.RestoreSource getSource() {
        return source;
    }

    public String getCustomServer() {
        return customServer;
    }
}
