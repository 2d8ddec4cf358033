/*
 * Connection input for the HTTP client. It offers plain stream reads, line reads into a caller's
 * buffer for header parsing, and factories for body streams of known or unknown length.
 */
package com.jalvelio.cloud.backuppayload.oio.httpclient.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

interface HttpInputStream {

    int read() throws IOException;
    int read(byte[] buffer, int offset, int length) throws IOException;
    int read(byte[] buffer) throws IOException;
    long skip(long length) throws IOException;
    void close() throws IOException;

    int skipUntilEOL() throws IOException;
    LineResult readLine(byte[] buffer, int offset, int max) throws IOException;
    LineResult readLine(byte[] buffer) throws IOException;

    InputStream getFixLengthBodyInputStream(long length) throws IOException;
    InputStream getUndefinedLengthBodyInputStream() throws IOException;

    /**
     * Result of one readLine: size is the number of bytes placed in the buffer, or -1 at end of
     * stream, and eol tells whether the line end was reached. A result with neither is incomplete,
     * meaning the buffer filled first; HttpHeadersParser then calls skipUntilEOL, and it treats a
     * size of 0 as the blank line that ends the headers.
     */
    class LineResult {

        private final int size;
        private final boolean eol;

        LineResult(int size, boolean eol) {
            this.size=size;
            this.eol=eol;
        }

        int getSize() {return size;}
        boolean isEOL() {return eol;}
        boolean isEOS() {return -1==size;}
        boolean incomplete() {return !isEOL() && !isEOS();}

        @Override
        public boolean equals(Object o) {
            if (this==o) {return true;}
            if (o==null || getClass()!=o.getClass()) {return false;}
            LineResult that = (LineResult) o;
            return size==that.size && eol==that.eol;
        }

        @Override
        public int hashCode() {return Objects.hash(size, eol);}

        @Override
        public String toString() {return "LineResult{size=" + size + ", eol=" + eol + ", eos=" + isEOS() + "}";}

    }

}
