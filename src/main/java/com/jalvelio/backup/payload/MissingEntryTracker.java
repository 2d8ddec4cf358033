/*
 * Receives notices for item ids that were skipped, found corrupt or stopped, followed by a
 * finished call; DISABLED ignores all of them and never throws.
 */
package com.jalvelio.backup.payload;

import java.io.IOException;

public interface MissingEntryTracker {
    MissingEntryTracker DISABLED = new MissingEntryTracker() {
        @Override
        public void entrySkipped(int baseItemId, int itemId) {
        }

        @Override
        public void entryCorrupt(int itemId) {
        }

        @Override
        public void entryStopped(int itemId) {
        }

        @Override
        public void finished() throws IOException {
        }
    };

    void entrySkipped(int baseItemId, int itemId);
    void entryCorrupt(int itemId);
    void entryStopped(int itemId);
    void finished() throws IOException;
}
