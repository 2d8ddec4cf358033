/*
 * Dump that stands for the backup while its scripts run. It adds no selection or index
 * customization and reports a running-script status. When it closes, it runs the post-backup
 * script, unless the backup was cancelled.
 */
package com.jalvelio.service.script;

import com.jalvelio.backup.AbsentIndexCustomizer;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.SelectionModelCustomizer;
import com.jalvelio.common.StringResource;
import com.jalvelio.dump.Dump;

import java.util.Optional;

class ScriptDump implements Dump {
    private final ScriptLogicModel scriptlogicModel;
    private final CancellationToken cancellationToken;

    ScriptDump(ScriptLogicModel scriptlogicModel, CancellationToken cancellationToken) {
        this.scriptlogicModel = scriptlogicModel;
        this.cancellationToken = cancellationToken;
    }

    public SelectionModelCustomizer getFileSelectionModelCustomizer() {
        return SelectionModelCustomizer.empty();
    }

    public SelectionModelCustomizer getOfflineSelectionModelCustomizer() {
        return SelectionModelCustomizer.empty();
    }

    public IndexCustomizer getIndexCustomizer() {
        return new AbsentIndexCustomizer();
    }

    public String status(StringResource strRes) {
        return strRes.getString("script.running");
    }

    /**
     * A closing status is reported only when a post script is enabled, because close() will then
     * run it.
     */
    public Optional<String> closeStatus(StringResource strRes) {
        if (scriptlogicModel.isPostBackupScriptsEnabled()) {
            return Optional.of(strRes.getString("script.running"));
        } else {
            return Optional.empty();
        }
    }

    public void close() {
        // A cancelled backup skips the post script entirely.
        if (!cancellationToken.isCancelled()) {
            scriptlogicModel.runPost();
        }
    }
}
