/*
 * Copies a download's body stream into an output stream in buffer-sized chunks, reporting progress
 * and checking for cancellation between chunks. When those are not set, the builder fills in a
 * default 8192-byte buffer, a no-op progress and a disabled token. It also requires a source and
 * an output stream.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.CancellationToken;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Optional;

public class Downloader {
    private final DownloadStreamSource source;
    private final OutputStream outputStream;
    private final byte[] buffer;
    private final Progress progress;
    private final CancellationToken cancellationToken;

    public static class Builder {
        private DownloadStreamSource source;
        private OutputStream outputStream;
        private byte[] buffer;
        private Progress progress;
        private CancellationToken cancellationToken;

        public Builder source(final DownloadStreamSource source) {
            this.source = source;
            return this;
        }

        public Builder outputStream(final OutputStream outputStream) {
            this.outputStream = outputStream;
            return this;
        }

        /**
         * The array is stored as given, not copied, so one buffer must not be shared by downloads
         * running at the same time.
         */
        @SuppressFBWarnings("EI_EXPOSE_REP2")
        public Builder buffer(final byte[] buffer) {
            this.buffer = buffer;
            return this;
        }

        public Builder progress(final Progress progress) {
            this.progress = progress;
            return this;
        }

        public Builder cancellationToken(final CancellationToken cancellationToken) {
            this.cancellationToken = cancellationToken;
            return this;
        }

        public Downloader build() {
            return new Downloader(
                    Preconditions.checkNotNull(source),
                    Preconditions.checkNotNull(outputStream),
                    Optional.ofNullable(buffer).orElse(new byte[8192]),
                    Optional.ofNullable(progress).orElse(Progress.EMPTY),
                    Optional.ofNullable(cancellationToken).orElse(CancellationToken.DISABLED)
            );
        }
    }

    private Downloader(
            final DownloadStreamSource source,
            final OutputStream outputStream,
            final byte[] buffer,
            final Progress progress,
            final CancellationToken cancellationToken
    ) {
        this.source = source;
        this.outputStream = outputStream;
        this.buffer = buffer;
        this.progress = progress;
        this.cancellationToken = cancellationToken;
    }

    /**
     * Closes the source stream whether the copy ends or fails, but does not flush or close the
     * output stream.
     */
    public void download() throws IOException {
        try (final InputStream inputStream = source.getInputStream()) {
            // The total is reported only when the size is known.
            source.size().ifPresent(progress::total);

            int read;

            // read returns -1 at end of stream. Each chunk of n bytes is checked, written and then
            // reported as n copied, so progress tracks bytes actually written.
            while ((read = inputStream.read(buffer)) > -1) {
                // If this check aborts, the chunk just read is not written.
                cancellationToken.check();
                outputStream.write(buffer, 0, read);
                progress.copied(read);
            }
        }
    }

    /**
     * Receives the expected byte count at most once, then each chunk's size; copied values are per
     * chunk, not running totals.
     */
    public interface Progress {
        void total(final long bytes);

        void copied(int bytes);

        /**
         * Ignores all calls; the builder uses it when no progress is set.
         */
        Progress EMPTY = new Progress() {
            @Override
            public void total(long bytes) {
                // no-op
            }

            @Override
            public void copied(int bytes) {
                // no-op
            }
        };
    }
}
