/*
 * Read context that hands out streams from a peekable context and replaces sparse data streams
 * with SparseBackupOperatorStream views.
 */
package com.jalvelio.disk.win32;

import java.io.IOException;

class SparseBackupReadContext implements BackupReadContext {

    private final PeekableBackupReadContext context;

    SparseBackupReadContext(PeekableBackupReadContext context) {
        this.context = context;
    }

    @Override
    public BackupOperatorStream nextStream() throws IOException {
        // Null means there are no more streams and is passed through. Non-sparse streams and other
        // stream ids are returned unchanged.
        BackupOperatorStream stream = context.nextStream();
        if (stream == null) {
            return null;
        }
        int streamId = stream.getId();
        // 1 is the data stream id, 4 the alternate data stream id
        if (streamId == 1 || streamId == 4) {
            if (stream.getAttributeSet().isSparseStream()) {
                // The wrapper shares this context, so it consumes the following sparse-block
                // streams itself.
                return new SparseBackupOperatorStream(context, stream);
            }
        }
        return stream;
    }

    @Override
    public void close() throws IOException {
        context.close();
    }
}
