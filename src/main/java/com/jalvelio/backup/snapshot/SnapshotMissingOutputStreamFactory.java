/*
 * Opens the stream that receives a payload's missing-entry list when needed.
 */
package com.jalvelio.backup.snapshot;

import java.io.IOException;
import java.io.OutputStream;

interface SnapshotMissingOutputStreamFactory {
    OutputStream createOutputStream() throws IOException;
}
