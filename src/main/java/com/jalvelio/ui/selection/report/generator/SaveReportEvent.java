/*
 * Carries the chosen target file, the zipped report bytes and the report time to the handler that
 * extracts and saves the report.
 */
package com.jalvelio.ui.selection.report.generator;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.time.Instant;

public class SaveReportEvent {

    private final File file;
    private final byte[] contents;
    private final Instant backupTime;

    /**
     * The array is stored by reference and not copied, so later changes made by the sender show
     * through getContents.
     */
    @SuppressFBWarnings("EI_EXPOSE_REP")
    public SaveReportEvent(final File file, final byte[] contents, final Instant backupTime) {
        this.file = file;
        this.contents = contents;
        this.backupTime = backupTime;
    }

    public File getFile() {
        return file;
    }

    @SuppressFBWarnings("EI_EXPOSE_REP")
    public byte[] getContents() {
        return contents;
    }

    public Instant getBackupTime() {
        return backupTime;
    }
}
