/*
 * Bundles what a download returns: a file name (null when the server gave none), an optional size
 * and last-modified time, and the body stream, which whoever reads it must close.
 */
package com.jalvelio.cloud;

import java.io.InputStream;
import java.time.Instant;
import java.util.Optional;
import java.util.OptionalLong;

/**
 * Content source description for remote downloads.
 *
 */
public class DownloadStreamSource {
    private final String fileName;
    /**
     * Empty when the response had no Content-Length header.
     */
    private final OptionalLong size;
    private final Optional<Instant> lastModified;
    private final InputStream inputStream;

    DownloadStreamSource(String fileName, OptionalLong size, Optional<Instant> lastModified, InputStream inputStream) {
        this.fileName = fileName;
        this.size = size;
        this.lastModified = lastModified;
        this.inputStream = inputStream;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OptionalLong size() {
        return size;
    }

    public Optional<Instant> lastModified() {
        return lastModified;
    }

    public String getFileName() {
        return fileName;
    }
}
